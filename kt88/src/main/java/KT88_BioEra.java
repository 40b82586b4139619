/*
 * Exposes the serial device as a BioEra external element with 16 int output channels and one int
 * input channel that selects the COM port number. A ReaderThread, started by start, pulls packets
 * from KT88 into a 1000-row buffer, and processOutputData copies rows out for one channel per
 * call. Only the channel-0 call removes the rows it sent and copies the fill level into
 * numSending, which bounds every read until its next call. Adding and removing rows are
 * synchronized on buffer. stop ends the thread before closing the device, and pause and resume
 * call stop and start.
 */
import com.zendatec.bioera.external.ExternalInitIf;
import com.zendatec.bioera.external.ExternalSinkIf;
import com.zendatec.bioera.external.ExternalSourceIf;

import java.io.IOException;

public class KT88_BioEra implements ExternalSourceIf, ExternalInitIf, ExternalSinkIf {

	private int comPortNo = 3;
	/**
	 * Reported as the physical range that pairs with the digital range of ±2047.
	 */
	private int maxValue = 325;
	private boolean upSample = false;
	private int upSampleRate = 256;
	/**
	 * Fractional row position where the next interpolated output starts. It is negative when that
	 * position falls between the last sent row, kept in upSampleBuffer, and row 0.
	 */
	private double upSampleLastIdx;
	private int[] upSampleBuffer;
	private int[][] buffer;
	private int available;
	/**
	 * Number of rows the current round of calls may read; it is reset from available on each
	 * channel-0 call.
	 */
	private int numSending;
	
	private KT88 kt88;
	private ReaderThread readerThread;
	
	public KT88_BioEra() {
		CreateKT88();
		
		buffer = new int [1000][KT88.NoChannels];
		upSampleBuffer = new int[KT88.NoChannels];
		available = 0;
		numSending = 0;
		upSampleLastIdx = 0;
	}
	
	@Override
	public float getOutputDataRate() {
		// Without upsampling, the output rate is taken as 100 per second.
		return upSample ? upSampleRate : 100;
	}

	@Override
	public int getDigitalMax() {
		return 2047;
	}

	@Override
	public int getDigitalMin() {
		return -2047;
	}

	@Override
	public int getOutputChannelCount() {
		return KT88.NoChannels;
	}

	@Override
	public float getPhysicalMax() {
		return maxValue;
	}

	@Override
	public float getPhysicalMin() {
		return -maxValue;
	}

	@Override
	public String getPhysicalUnit() {
		return "uV";
	}

	@Override
	public int processOutputData(int channel, int[] destinationBuffer) {
		try {
			int idx = 0;
			double upSampleIdx = upSampleLastIdx;
			
			if (numSending>0) {
				if (upSample) {
					// Linear interpolation that steps 100/256 = 0.390625 rows per output. For
					// example, with numSending 3 and a start at 0, positions 0 to 1.953125 give 6
					// outputs. The loop stops at 2.34375 because row 3 is absent. Channel 0 then
					// drops 3 rows, saves row 2 and carries -0.65625, so the next round blends
					// saved row 2 with new row 0 at x = 0.34375.
					final double upSampleStep = 100.0/upSampleRate;
					for (; idx < destinationBuffer.length && upSampleIdx+1 < numSending; upSampleIdx+=upSampleStep, idx++) {
						final int prev = upSampleIdx < 0 ? upSampleBuffer[channel] : buffer[(int)upSampleIdx][channel];
						final int next = buffer[(int)Math.floor(upSampleIdx)+1][channel];
						final double x = upSampleIdx-Math.floor(upSampleIdx);
						destinationBuffer[idx] = (int)(prev*(1-x) + next*x);
					}
				} else {
					for (; idx<destinationBuffer.length && idx < numSending; idx++)
						destinationBuffer[idx] = buffer[idx][channel];
				}
			}
			
			if (channel == 0) {
				int numSent = idx;
				if (upSample) {
					numSent = numSending==0 ? 0 : (int)Math.floor(upSampleIdx)+1;
					if (numSent>0) {
						for (int i=0; i<KT88.NoChannels; i++)
							upSampleBuffer[i] = buffer[numSent-1][i];
					}
					
					upSampleLastIdx = upSampleIdx - numSent;
				}
				
				// Rows move by reference, and the lock keeps the reader from appending while the
				// unsent tail is shifted to the front.
				synchronized(buffer) {
					for (int i=numSent; i<available; i++)
						buffer[i-numSent] = buffer[i];
					available -= numSent;
					numSending = available;
				}
			}
			return idx;
		} catch (Exception e) {
			System.err.println("KT88_BioEra. Error processing output");
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int processOutputData(int channel, float[] destinationBuffer) {
		//not supported
		return 0;
	}

	@Override
	public int processOutputData(int channel, double[] destinationBuffer) {
		//not supported
		return 0;
	}

	@Override
	public void init() throws IOException {
	}

	@Override
	public void start() {
		try {
			System.out.println("KT88_BioEra. Start");
			kt88.OpenDevice();
			available = 0;
			numSending = 0;
			upSampleLastIdx = 0;
			// A thread that has already quit is replaced by a new one.
			if (readerThread != null && readerThread.isAlive()) {
				readerThread.resumeReading();
			} else {
				readerThread = new ReaderThread();
				readerThread.start();
			}
		} catch (Exception e) {
			System.err.println("KT88_BioEra. Error during start");
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		try {
			System.out.println("KT88_BioEra. Stop");
			// Waits for the reader to exit so that it is not inside ReadPacket when the device is
			// closed.
			if (readerThread != null) {
				readerThread.quit();
				while (readerThread.isAlive()) {
					try {Thread.sleep(10);} catch (Exception e1) {}
				}
			}
			kt88.CloseDevice();
		} catch (Exception e) {
			System.err.println("KT88_BioEra. Error during stop");
			e.printStackTrace();
		}
	}

	@Override
	public void pause() throws IOException {
		stop();
	}

	@Override
	public void reinit() throws IOException {
		System.out.println("KT88_BioEra. Element reinited");
	}

	@Override
	public void resume() throws IOException {
		start();
	}

	@Override
	public void destroy() {
		System.out.println("KT88_BioEra. Element destroyed");
	}

	@Override
	public int getInputChannelCount() {
		return 1;
	}

	// port change
	@Override
	public int processInputData(int channel, int[] source, int count) {
		try {
			if (count>0) {
				// Only the last value in the block counts; a new port number rebuilds the KT88 and
				// restarts it if it was open.
				int newPort = source[count-1];
				if (newPort != comPortNo)
					PortChanged(newPort);
			}
		} catch (Exception e) {
			System.err.println("KT88_BioEra. error processing input data");
			e.printStackTrace();
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public int processInputData(int channel, float[] source, int count) {
		//not supported
		return Integer.MAX_VALUE;
	}

	@Override
	public int processInputData(int channel, double[] source, int count) {
		//not supported
		return Integer.MAX_VALUE;
	}

	private void PortChanged(int newPortNo) {
		comPortNo = newPortNo;
		System.out.println("KT88_BioEra. Port changed to "+newPortNo);
		CreateKT88();
	}
	
	private void CreateKT88() {
		// Restarts only if the previous device was open, so the call from the constructor never
		// starts reading.
		boolean wasOpened = kt88!= null && kt88.isOpen();
		if( wasOpened )
			stop();
		
		try {
			kt88 = new KT88("COM"+comPortNo);
		} catch (Exception e) {
			System.err.println("KT88_BioEra. Error creating KT88");
			e.printStackTrace();
		}
		
		if (wasOpened)
			start();
	}
	
	private class ReaderThread extends Thread {
		// Starts in run, so a quit that comes before run() begins is not overwritten.
		private int state = 1; //0 - quit, 1 - run, 2 - pause
		
		@Override
		public void run() {
			int[] packet = null;
			while (true) {
				switch (state) {
				case 0: return;
				case 1: {
					// A packet that could not be stored is held and retried instead of being
					// overwritten by a new read.
					if (kt88.isOpen() && packet == null) {
						try {
							packet = kt88.ReadPacket();
						} catch (Exception e) {
							System.err.println("KT88_BioEra. error getting packet from KT88");
							e.printStackTrace();
						}
					}
					
					synchronized (buffer) {
						if (packet!=null && available<buffer.length) {
							buffer[available++] = packet;
							packet = null;
						}
					}
					// buffer full: wait before retrying to store the packet
					if (packet != null) {
						try {Thread.sleep(10);} catch (Exception e1) {}
					}
					break;
				}
				case 2: {
					// While paused, checks the state again every 100 ms.
					try {Thread.sleep(100);} catch (Exception e1) {}
					break;
				}
				}
			}
		}
		public void pauseReading() {
			state = 2;
		}
		public void resumeReading() {
			state = 1;
		}
		public void quit() {
			state = 0;
		}
	}
}
