/*
 * Drives a 16-channel serial device through the RXTX gnu.io API. The constructor only looks up the
 * named port; OpenDevice then opens it at 921600 baud 8N1 and runs a handshake, after which
 * ReadPacket can be called repeatedly to find and decode frames. Any open or read failure calls
 * ClosePort, which nulls the port, so isOpen turns false and ReadPacket returns null.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class KT88 {
	private DataInputStream portIn = null;
	private DataOutputStream portOut = null;
	
	private CommPortIdentifier portId = null;
	private SerialPort port = null;
	
	public final static int NoChannels = 16;

	// "Fp1","Fp2","F3","F4","C3","C4","P3","P4","O1","O2","F7","F8","T3","T4","T5","T6"
	public final static List<String> ChannelNames = 
		Collections.unmodifiableList(Arrays.asList(new String[] {"Fp1","Fp2","F3","F4","C3","C4","P3","P4","O1","O2","F7","F8","T3","T4","T5","T6"}));
	
	/**
	 * Returns the names of the enumerated ports whose type is serial, in enumeration order, or an
	 * empty list if there are none.
	 */
	@SuppressWarnings("rawtypes")
	public static List<String> GetSerialPorts() {
		List<String> ports = new ArrayList<String>();
		
		CommPortIdentifier port = null;
		for (Enumeration pList=CommPortIdentifier.getPortIdentifiers(); pList.hasMoreElements(); ) {
			port = (CommPortIdentifier)pList.nextElement();
			if (port.getPortType()==CommPortIdentifier.PORT_SERIAL) {
				ports.add(port.getName());
			}
		}
		
		return ports;
	}
	
	/**
	 * Only records the identifier of the matching serial port and opens nothing. With no match,
	 * portId stays null and OpenDevice later returns at once.
	 */
	@SuppressWarnings("rawtypes")
	public KT88(String comPort) {
		CommPortIdentifier port = null;
		for (Enumeration pList=CommPortIdentifier.getPortIdentifiers(); pList.hasMoreElements(); ) {
			port = (CommPortIdentifier)pList.nextElement();
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL && port.getName().equals(comPort)) {
				portId = port;
				break;
			}
		}
		if (portId==null)
			System.err.println("KT88. COM port "+comPort+" not found in port enumeration");
	}
	
	public void OpenDevice() {
		if (portId == null) return;
		
		try {
			// The 10000 is the wait in milliseconds if another owner holds the port.
			port = portId.open(KT88_BioEra.class.getName(), 10000);
		} catch (PortInUseException e) {
			System.err.println("KT88. Can't open COM port: "+e);
			return;
		}
		
		// Set port parameters
		try {

			// KT88 runs at 921600 bps, no parity, 1 stop-bit
			port.setSerialPortParams(921600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// After this, a read returns once 5000 ms pass with no data instead of blocking.
			port.enableReceiveTimeout(5000);
			port.setRTS(true);
			port.setDTR(true);
		} catch (Exception e) {
			System.err.println("KT88. Can't set port parameters: "+e);
			ClosePort();
			return;
		}

		// Open input and output streams
		try {
			portIn = new DataInputStream(port.getInputStream());
			portOut = new DataOutputStream(port.getOutputStream());
		} catch (IOException e) {
			System.err.println("KT88. Can't open input and/or output streams: "+e);
			ClosePort();
		}
		
		// Handshake
		if (portIn != null && portOut != null) {
			try {
				// Send 0x08 and read the 32-byte initial packet
				portOut.write(8);
				portOut.flush();
				byte[] buffer = new byte[32];
				// A read may return fewer bytes than asked, so keep reading until all 32 have
				// arrived. A read that times out with none fails the handshake.
				for (int n=0; n<buffer.length; ) {
					int read = portIn.read(buffer, n, buffer.length - n);
					if (read <= 0)
						throw new IOException("no initial packet from KT88");
					n += read;
				}
				// Sent only once all 32 initial bytes have arrived; their contents are not used.
				portOut.write(new byte[] {(byte)0x83,(byte)0x88});
				portOut.flush();
			} catch (Exception e) {
				System.err.print("KT88: error reading initial packet");
				e.printStackTrace();
				ClosePort();
			}
		}
	}
	
	/**
	 * ClosePort runs even if the 0xFF write fails or the streams were never opened.
	 */
	public void CloseDevice() {
		if (portIn != null && portOut != null) {
			try {
				portOut.write(0xFF);
			} catch (Exception e) {
				System.err.println("KT88. Error while communicating with KT88");
				e.printStackTrace();
			}
		}
		ClosePort();
	}
	
	/**
	 * A stream whose close throws is not nulled; the port itself is still closed.
	 */
	private void ClosePort() {
		if (portIn != null) {
			try {
				portIn.close();
				portIn = null;
			} catch (Exception e2) {
				System.err.println("KT88. Error closing read stream: "+e2);
			}
		}
		if (portOut != null) {
			try {
				portOut.close();
				portOut = null;
			} catch (Exception e2) {
				System.err.println("KT88. Error closing write stream: "+e2);
			}
		}
		if (port != null) {
			port.close();
			port = null;
		}
	}
	
	/**
	 * Returns the 16 decoded values of the next 34-byte frame that starts with 0xFF 0xFF. Returns
	 * null if the streams are not open or a read fails, and a failed read also closes the port.
	 */
	public int[] ReadPacket() {
		if (portIn != null) {
			final int bufLen = 34;
			byte[] buf = new byte[bufLen];
			int bufPos = 0;
			
			boolean inSynch = false;
			while (true) {
				if (bufPos == bufLen && inSynch)
					break;
				
				//look for the 0xFF 0xFF sync marker
				if (!inSynch) {
					// With no marker found, i stops at bufPos-1, so the last byte is kept because
					// it may be the first 0xFF of the next marker.
					int i = 0;
					for (; i < bufPos-1; i++) {
						if (buf[i] == (byte)0xFF && buf[i+1] == (byte)0xFF)
							break;
					}
					//drop the bytes before the sync marker
					System.arraycopy(buf, i, buf, 0, bufPos - i);
					bufPos -= i;
				}
				
				//read more bytes
				try {
					// A zero-byte read just loops again; only end of stream or an exception
					// aborts.
					int read = portIn.read(buf, bufPos, bufLen - bufPos);
					if (read < 0)
						throw new IOException("end of stream");
					bufPos += read;
				} catch (Exception e) {
					System.err.println("KT88: error reading packet");
					e.printStackTrace();
					ClosePort();
					return null;
				}
				
				inSynch = (bufPos > 1 && buf[0] == (byte)0xFF && buf[1] == (byte)0xFF);
			}
			
			int[] packet = new int[NoChannels];
			for (int i = 0; i < NoChannels; i++) {
				// Each sample is 12 bits: the first byte times 16 plus the low nibble of the
				// second, centred to -2048..2047. For example, bytes 0x80 and 0x05 give
				// 128*16+5-2048 = 5.
				packet[i] = ( (buf[2+i*2]&0xFF) * 16 + (buf[3+i*2]&0x0F) ) - 2048;
			}
			
			return packet;
		}
		
		return null;
	}
	
	public boolean isOpen() {
		if (port != null)
			return true;
		return false;
	}
}
