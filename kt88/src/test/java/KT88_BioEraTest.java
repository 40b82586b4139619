/*
 * Tests KT88_BioEra through the host's life cycle against device processes on COM3 and COM4, which
 * KT88Test.StartDevice starts once for the whole class. Each test gets a new element after init
 * and stops it afterwards. Cycle reads every channel from highest to lowest, so channel 0 ends the
 * cycle. AssertDeviceRule then checks the ramp pattern that each port's device sends. Reflection
 * reaches the private fields kt88 and upSample, which have no public setter or getter.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives KT88_BioEra as the host program does, against stand-ins on COM3 and COM4. */
public class KT88_BioEraTest {
	/**
	 * Static so that every test shares the two devices for the whole class run.
	 */
	private static Process com3, com4;
	private KT88_BioEra element;

	@BeforeClass
	public static void StartDevices() throws Exception {
		com3 = KT88Test.StartDevice("COM3");
		com4 = KT88Test.StartDevice("COM4");
	}

	@AfterClass
	public static void StopDevices() throws Exception {
		KT88Test.StopDevice(com3);
		KT88Test.StopDevice(com4);
	}

	@Before
	public void CreateElement() throws Exception {
		element = new KT88_BioEra();
		element.init();
	}

	@After
	public void StopElement() {
		element.stop();
	}

	// One host cycle: every channel once, channel 0 last. Returns each channel's samples.
	private int[][] Cycle(int length) throws Exception {
		int[][] samples = new int[KT88.NoChannels][];
		for (int c=KT88.NoChannels-1; c>=0; c--) {
			int[] buffer = new int[length];
			// Trimming the buffer to the returned count makes each row's length the number of
			// samples delivered.
			samples[c] = Arrays.copyOf(buffer, element.processOutputData(c, buffer));
		}
		return samples;
	}

	// The stand-in's rule on COMk: a ramp rising by one a frame, channel c 10*k*c above channel 0.
	private static void AssertDeviceRule(int[][] samples, int k) {
		for (int c=0; c<KT88.NoChannels; c++) {
			assertEquals(samples[0].length, samples[c].length);
			// Example for k=3: if channel 0 starts at -2048, channel 2's sample i must be -2048 +
			// i + 60.
			for (int i=0; i<samples[c].length; i++)
				assertEquals(samples[0][0] + i + 10*k*c, samples[c][i]);
		}
	}

	@Test(timeout=20000)
	public void streamsTheDevicesPacketsOnEveryChannelAtTheReportedRate() throws Exception {
		element.start();
		long started = System.nanoTime();
		Thread.sleep(1000);
		// The first cycle after start delivers nothing; it fixes the count for the next one.
		assertEquals(0, Cycle(1000)[0].length);
		double seconds = (System.nanoTime() - started) / 1e9;
		int[][] samples = Cycle(1000);
		assertEquals(-2048, samples[0][0]);
		AssertDeviceRule(samples, 3);
		// Expected count is rate times elapsed seconds, with a tolerance of 15 samples.
		assertEquals(element.getOutputDataRate() * seconds, samples[0].length, 15);
	}

	@Test(timeout=20000)
	public void portNumberOnTheInputMovesToThatDevice() throws Exception {
		element.start();
		Thread.sleep(300);
		Cycle(1000);
		AssertDeviceRule(Cycle(1000), 3);
		// Only 4 names a running device, and the checks below expect COM4's pattern afterwards.
		element.processInputData(0, new int[] {7, 4}, 2);
		Thread.sleep(300);
		// This cycle is discarded, as after start, before checking the new device's data.
		Cycle(1000);
		int[][] samples = Cycle(1000);
		assertTrue(samples[0].length > 0);
		AssertDeviceRule(samples, 4);
	}

	@Test(timeout=20000)
	public void pauseAndResumeGoOnDeliveringAndStopClosesThePort() throws Exception {
		element.start();
		element.pause();
		element.resume();
		Thread.sleep(300);
		Cycle(1000);
		int[][] samples = Cycle(1000);
		assertTrue(samples[0].length > 0);
		AssertDeviceRule(samples, 3);
		element.stop();
		Field kt88 = KT88_BioEra.class.getDeclaredField("kt88");
		kt88.setAccessible(true);
		assertFalse(((KT88)kt88.get(element)).isOpen());
	}

	@Test(timeout=20000)
	public void shortBufferLeavesTheRestForTheNextCycle() throws Exception {
		element.start();
		Thread.sleep(300);
		Cycle(1000);
		int[][] first = Cycle(5);
		int[][] next = Cycle(5);
		assertEquals(5, first[0].length);
		assertEquals(5, next[0].length);
		// The sixth sample was held back rather than dropped, so the next cycle continues the ramp
		// by one.
		assertEquals(first[0][4] + 1, next[0][0]);
		AssertDeviceRule(next, 3);
	}

	@Test(timeout=20000)
	public void portNotInTheEnumerationGivesNoData() throws Exception {
		// Set before start; with no device on COM9, nothing is ever delivered.
		element.processInputData(0, new int[] {9}, 1);
		element.start();
		Thread.sleep(300);
		Cycle(1000);
		assertEquals(0, Cycle(1000)[0].length);
	}

	@Test(timeout=20000)
	public void upsampledOutputFollowsTheDeviceAcrossBatches() throws Exception {
		Field upSample = KT88_BioEra.class.getDeclaredField("upSample");
		upSample.setAccessible(true);
		upSample.setBoolean(element, true);
		assertEquals(256, element.getOutputDataRate(), 0);
		element.start();
		int previous = 0, count = 0;
		for (int j=0; j<8; j++) {
			Thread.sleep(100);
			// The ramp rises by one per packet, so by 0 or 1 per sample, never stepping back.
			for (int sample : Cycle(1000)[0]) {
				// The first sample has no previous one to compare against.
				if (count++ > 0)
					assertTrue("stepped from "+previous+" to "+sample, sample == previous || sample == previous+1);
				previous = sample;
			}
		}
		// Guards against passing vacuously with too few samples in eight cycles.
		assertTrue(count > 50);
	}
}
