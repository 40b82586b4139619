/**
 * Does the part of the host program, which can't be had here: creates the KT88_BioEra element,
 * prints its signal's description and drives it. Each argument is a COM port number fed to its
 * int input.
 */
public class KT88_BioEra_Example {
	static public void main(String[] args) throws Exception {
		KT88_BioEra element = new KT88_BioEra();
		System.out.println(element.getOutputChannelCount()+" channels, "+element.getOutputDataRate()+" per second, "
			+element.getDigitalMin()+".."+element.getDigitalMax()+", "
			+element.getPhysicalMin()+".."+element.getPhysicalMax()+" "+element.getPhysicalUnit());
		
		element.init();
		element.start();
		Cycles(element, 3);
		for (String port : args) {
			element.processInputData(0, new int[] {Integer.parseInt(port)}, 1);
			Cycles(element, 3);
		}
		element.pause();
		Cycles(element, 1);
		element.resume();
		Cycles(element, 3);
		element.reinit();
		element.stop();
		element.destroy();
		System.out.println("end of execution");
	}
	
	// Every 200 ms asks each channel once, channel 0 last as it ends the cycle, and prints the
	// number of samples and the first sample of each channel.
	static void Cycles(KT88_BioEra element, int count) throws Exception {
		int[] samples = new int[1000];
		for (int j=0; j<count; j++) {
			Thread.sleep(200);
			String line = "";
			int n = 0;
			for (int i=KT88.NoChannels-1; i>=0; i--) {
				n = element.processOutputData(i, samples);
				line = "\t"+(n>0 ? samples[0] : "-")+line;
			}
			System.out.println(n+" samples:"+line);
		}
	}
}
