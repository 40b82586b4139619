package com.zendatec.bioera.external;

public interface ExternalSinkIf
{
  /**
   * @return The total number of channels for the external sink object.
   */
  int getInputChannelCount();

  /**
   * The three overloads differ only in sample element type, so callers can pass int, float or
   * double data without converting.
   */
  int processInputData(
    int channel, 
    int[] inputSamples, 
    int count);

  int processInputData(
      int channel, 
      float[] inputSamples, 
      int count);

  int processInputData(
    int channel, 
    double[] inputSamples, 
    int count);
}
