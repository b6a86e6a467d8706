/*
 * Sends a text to a bonded Bluetooth device picked by name, in one blocking call: check the
 * adapter, find the device, open an RFCOMM socket, write, then close. Results and failures,
 * including exceptions from the connection, go to the listener on the calling thread instead of
 * being thrown.
 */
package genericFutura.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Impressora Bluetooth pareada (procurada pelo nome), ligada por socket RFCOMM (SPP).
 * Falhas e sucesso da impressão são informados ao listener.
 */
public class BluetoothPrinter {

    /**
     * Service record UUID that the RFCOMM socket below connects to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothPrinterListener {
        void onBluetoothFail(String msg);

        void onSucesso();
    }

    private final Activity mActivity;
    private final String mDeviceName;
    private final BluetoothPrinterListener mListener;

    /**
     * Package-private, so code outside this package gets instances through
     * BluetoothPrinterBuilder.build.
     */
    BluetoothPrinter(Activity activity, String deviceName, BluetoothPrinterListener listener) {
        this.mActivity = activity;
        this.mDeviceName = deviceName;
        this.mListener = listener;
    }

    /**
     * Envia o texto à impressora (bloqueante: chamar fora da thread de UI).
     */
    public void print(String texto) {

        BluetoothSocket socket = null;

        try {

            BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();

            // A disabled adapter is reported like a missing one. Nothing here tries to turn it on.
            if (adapter == null || !adapter.isEnabled()) {
                mListener.onBluetoothFail("Bluetooth indisponível.");
                return;
            }

            BluetoothDevice impressora = null;

            // The loop does not break, so if several bonded devices match the name
            // case-insensitively, the last one iterated is used. Devices with a null name are
            // skipped.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getName() != null && device.getName().equalsIgnoreCase(mDeviceName)) {
                    impressora = device;
                }
            }

            if (impressora == null) {
                mListener.onBluetoothFail("Impressora " + mDeviceName + " não pareada.");
                return;
            }

            // connect blocks until the link is up or throws. The exception lands in the catch and
            // its message goes to onBluetoothFail.
            socket = impressora.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();

            // ISO-8859-1 gives one byte per character. Characters outside that set are written as
            // '?' by String.getBytes.
            OutputStream out = socket.getOutputStream();
            // texto puro (GENERIC_TEXT), terminado com avanço de papel
            out.write((texto + "\n\n\n").getBytes(Charset.forName("ISO-8859-1")));
            out.flush();

            mListener.onSucesso();

        } catch (Exception ex) {
            mListener.onBluetoothFail("Erro ao imprimir: " + ex.getMessage());
        } finally {
            try {
                // The finally also runs after the early returns, where socket is still null.
                // Errors while closing are swallowed so they do not replace the outcome already
                // reported.
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
