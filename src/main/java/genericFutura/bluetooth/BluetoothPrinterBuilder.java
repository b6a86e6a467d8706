package genericFutura.bluetooth;

public class BluetoothPrinterBuilder {

	/**
	 * Kind of Bluetooth printer; the ordinal is stored with the REP.
	 */
	public enum BluetoothPrinterType {
		GENERIC_TEXT
	}
}
