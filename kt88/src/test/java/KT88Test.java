import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KT88Test {
	/** Starts the amplifier stand-in on the given port name and waits for its link. */
	static Process StartDevice(String name, String... options) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("python3", "../stubs/kt88_device.py", name));
		command.addAll(Arrays.asList(options));
		Process device = new ProcessBuilder(command).inheritIO().start();
		for (int i=0; i<100 && !new File(name).exists(); i++)
			Thread.sleep(50);
		assertTrue("stand-in did not start on "+name, new File(name).exists());
		return device;
	}

	static void StopDevice(Process device) throws Exception {
		device.destroy();
		device.waitFor();
	}

	@Test(timeout=20000)
	public void readsPacketsFromTheDevice() throws Exception {
		Process device = StartDevice("COM3");
		try {
			assertTrue(KT88.GetSerialPorts().contains("COM3"));
			KT88 kt88 = new KT88("COM3");
			kt88.OpenDevice();
			assertTrue(kt88.isOpen());
			// The stand-in's rule on COM3: channel c of frame n is n + 30*c - 2048.
			for (int n=0; n<3; n++) {
				int[] packet = kt88.ReadPacket();
				for (int c=0; c<KT88.NoChannels; c++)
					assertEquals(n + 30*c - 2048, packet[c]);
			}
			kt88.CloseDevice();
			assertFalse(kt88.isOpen());
		} finally {
			StopDevice(device);
		}
	}

	@Test(timeout=20000)
	public void deviceThatSendsNoInitialPacketIsClosedAfterTheReceiveTimeout() throws Exception {
		Process device = StartDevice("COM3", "--silent");
		try {
			KT88 kt88 = new KT88("COM3");
			// On its own thread, so that a hang fails the test and the stand-in still stops.
			Thread open = new Thread(kt88::OpenDevice);
			open.setDaemon(true);
			open.start();
			open.join(15000);
			assertFalse("OpenDevice still waits for the initial packet", open.isAlive());
			assertFalse(kt88.isOpen());
		} finally {
			StopDevice(device);
		}
	}

	@Test(timeout=5000)
	public void dropsBytesBeforeTheMarkerAndDecodesTwelveBits() throws Exception {
		byte[] frame = new byte[5+2*KT88.NoChannels];
		// Stray bytes, a lone 0xFF among them, then the marker.
		frame[0] = 0x12; frame[1] = (byte)0xFF; frame[2] = 0x34; frame[3] = (byte)0xFF; frame[4] = (byte)0xFF;
		for (int c=0; c<KT88.NoChannels; c++)
			frame[5+2*c] = (byte)0x80;
		frame[5] = 0x00;
		frame[7] = (byte)0x80; frame[8] = 0x05;
		frame[9] = (byte)0xFF; frame[10] = 0x0F;
		// Only the low nibble of the second byte counts.
		frame[12] = (byte)0xF5;
		KT88 kt88 = new KT88("COM9");
		Field portIn = KT88.class.getDeclaredField("portIn");
		portIn.setAccessible(true);
		portIn.set(kt88, new DataInputStream(new ByteArrayInputStream(frame)));
		int[] expected = new int[KT88.NoChannels];
		expected[0] = -2048; expected[1] = 5; expected[2] = 2047; expected[3] = 5;
		assertEquals(Arrays.toString(expected), Arrays.toString(kt88.ReadPacket()));
	}

	@Test
	public void portNotInTheEnumerationStaysClosed() {
		KT88 kt88 = new KT88("COM9");
		kt88.OpenDevice();
		assertFalse(kt88.isOpen());
		assertNull(kt88.ReadPacket());
	}
}
