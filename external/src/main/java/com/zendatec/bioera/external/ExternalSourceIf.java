package com.zendatec.bioera.external;

import java.io.IOException;

/**
 * The value range is reported twice: as int digital min/max and as float physical min/max with a
 * unit. The data rate is a float, so non-integer rates can be reported.
 */
public interface ExternalSourceIf
{
  /**
   * @return The total number of channels for the external source object.
   */
  int getOutputChannelCount();

  /**
   * @return The digital max for data values for the external source object.
   */
  int getDigitalMax();

  /**
   * @return The digital min for data values for the external source object.
   */
  int getDigitalMin();

  /**
   * @return The physical max for output signal data values for the external 
   * source object.
   */
  float getPhysicalMax();

  /**
   * @return The physical min for output signal data values for the external 
   * source object.
   */
  float getPhysicalMin();

  /**
   * @return The actual/real data rate used by external source object.
   */
  float getOutputDataRate();

  /**
   * @return The physical units for output signal data values for the external 
   * source object.
   */
  String getPhysicalUnit();


  /**
   * Unlike the sink methods, these take no count and declare IOException, which every caller must
   * catch or rethrow.
   */
  int processOutputData(
    int channel, 
    int[] outputSamples) 
    throws IOException;

  int processOutputData(
      int channel, 
      float[] outputSamples) 
      throws IOException;

  int processOutputData(
    int channel, 
    double[] outputSamples) 
    throws IOException;
}
