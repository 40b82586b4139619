/**
 * Lists the serial port names, opens the device on COM3, prints up to ten packets of 16 values
 * separated by tabs, stops early on a null packet, then closes the device.
 */
public class KT88_BioEra_Test {
	static public void main(String[] args) throws Exception {
		System.out.println("Available ports:");
		for (String port : KT88.GetSerialPorts()) {
			System.out.println("\t"+port);
		}
		
		KT88 kt88 = new KT88("COM3");
		kt88.OpenDevice();
		
		for (int j=0; j<10; j++ ) {
			int[] data = kt88.ReadPacket();
			if (data == null)
				break;
			for (int i=0; i<data.length; i++)
				System.out.print(data[i]+"\t");
			System.out.print("\n");
		}
		
		kt88.CloseDevice();
		System.out.println("end of execution");
	}
}
