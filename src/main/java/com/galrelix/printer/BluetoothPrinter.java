package com.galrelix.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.galrelix.lite.utils.ESCUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * ESC/POS printer reached through an RFCOMM (serial port profile) socket to a bonded device.
 */
public class BluetoothPrinter {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String LINE_CHARS = "-=*_.#";

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;
    private byte barCodeSystem = 69;

    public interface PrinterConnectListener {
        void onConnected();

        void onFailed();
    }

    public BluetoothPrinter(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Connects on a background thread; the listener hears the outcome on the main thread.
     */
    public void connectPrinter(final PrinterConnectListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                socket = s;
                out = s.getOutputStream();
                main.post(listener::onConnected);
            } catch (IOException | SecurityException e) {
                finish();
                main.post(listener::onFailed);
            }
        }).start();
    }

    public boolean isConnected() {
        return socket != null && out != null && socket.isConnected();
    }

    public void finish() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }

    /**
     * Returns the number of bytes written, or -1 when there is no open connection or the write fails.
     */
    public int printByteData(byte[] data) {
        if (out == null) return -1;
        try {
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    public void printText(String text) {
        printByteData(text.getBytes());
    }

    public void printText(String text, String charset) {
        try {
            printByteData(text.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            printText(text);
        }
    }

    public void addNewLine() {
        printByteData(new byte[]{10});
    }

    /**
     * 100 centre, 101 right, 102 left (ESC a n).
     */
    public void setAlign(int align) {
        printByteData(new byte[]{27, 97, (byte) (align == 100 ? 1 : align == 101 ? 2 : 0)});
    }

    public void setBold(boolean bold) {
        printByteData(new byte[]{27, 69, (byte) (bold ? 1 : 0)});
    }

    /** Emphasised, double-height characters (ESC E 1, GS ! 0x01). */
    public void setMediumBold() {
        printByteData(new byte[]{27, 69, 1, 29, 33, 1});
    }

    public void setNormal() {
        printByteData(new byte[]{27, 69, 0, 29, 33, 0});
    }

    public void printImage(Bitmap bitmap) {
        printByteData(ESCUtil.printBitmap(bitmap));
    }

    /** Prints the buffer and feeds three lines (ESC d 3). */
    public void feedPaper() {
        printByteData(new byte[]{27, 100, 3});
    }

    /**
     * Module width (GS w, 2..6), height in dots (GS h), alignment as in setAlign, and the GS k
     * barcode system used by printBarCode (65 UPC-A, 69 CODE39...); the digits print below (GS H 2).
     */
    public void setBarCode(int width, int height, int align, byte system) {
        barCodeSystem = system;
        setAlign(align);
        printByteData(new byte[]{29, 119, (byte) Math.max(2, Math.min(6, width)), 29, 104, (byte) height, 29, 72, 2});
    }

    public void printBarCode(String data) {
        byte[] digits = data.getBytes();
        byte[] command = new byte[4 + digits.length];
        command[0] = 29;
        command[1] = 107;
        command[2] = barCodeSystem;
        command[3] = (byte) digits.length;
        System.arraycopy(digits, 0, command, 4, digits.length);
        printByteData(command);
    }

    /** A 32-character rule of one of six characters (style 0..5), emphasised when bold. */
    public void printLine(boolean bold, int style) {
        char c = LINE_CHARS.charAt(Math.abs(style) % LINE_CHARS.length());
        setBold(bold);
        printText(new String(new char[32]).replace('\0', c));
        setBold(false);
    }
}
