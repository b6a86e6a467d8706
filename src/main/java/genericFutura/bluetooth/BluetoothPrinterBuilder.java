/*
 * Collects activity, device name, printer type and listener through chained setters and passes
 * them to BluetoothPrinter in build. No setter is required and build checks nothing, so a value
 * never set reaches the printer as null. The printer type starts as GENERIC_TEXT.
 */
package genericFutura.bluetooth;

import android.app.Activity;

/**
 * Monta uma {@link BluetoothPrinter}.
 */
public class BluetoothPrinterBuilder {

    /**
     * Tipo da impressora; GENERIC_TEXT recebe texto puro.
     */
    public enum BluetoothPrinterType {
        GENERIC_TEXT
    }

    private Activity mActivity;
    private String mDeviceName;
    private BluetoothPrinterType mPrinterType = BluetoothPrinterType.GENERIC_TEXT;
    private BluetoothPrinter.BluetoothPrinterListener mListener;

    /**
     * Each call returns a new builder, so no state is shared between callers.
     */
    public static BluetoothPrinterBuilder getInstance() {
        return new BluetoothPrinterBuilder();
    }

    public BluetoothPrinterBuilder setActivity(Activity activity) {
        this.mActivity = activity;
        return this;
    }

    public BluetoothPrinterBuilder setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
        return this;
    }

    public BluetoothPrinterBuilder setPrinterDeviceType(BluetoothPrinterType printerType) {
        this.mPrinterType = printerType;
        return this;
    }

    public BluetoothPrinterBuilder setPrinterDeviceListener(BluetoothPrinter.BluetoothPrinterListener listener) {
        this.mListener = listener;
        return this;
    }

    public BluetoothPrinter build() {
        return new BluetoothPrinter(mActivity, mDeviceName, mListener);
    }
}
