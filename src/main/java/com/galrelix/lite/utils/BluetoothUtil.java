package com.galrelix.lite.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The inner printer reached as a bonded Bluetooth device over an SPP socket.
 */
public class BluetoothUtil {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String INNER_PRINTER_ADDRESS = "00:11:22:33:44:55";
    private static final String INNER_PRINTER_NAME = "InnerPrinter";

    public static boolean isBlueToothPrinter = false;
    private static BluetoothSocket socket;

    /**
     * Opens (or keeps) the socket to the bonded inner printer; false when there is none or it fails.
     */
    public static boolean connectBlueTooth(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        if (socket != null && socket.isConnected()) return true;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (INNER_PRINTER_ADDRESS.equals(device.getAddress()) || INNER_PRINTER_NAME.equals(device.getName())) {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    return true;
                }
            }
        } catch (IOException | SecurityException e) {
            socket = null;
        }
        return false;
    }

    /** Writes to the open socket; does nothing without one. */
    public static void sendData(byte[] bytes) {
        if (socket == null) return;
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
