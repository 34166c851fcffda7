/*
 * Static hub shared by the screens, holding the application context, the Bluetooth adapter and the
 * one current BluetoothPrinter, and writing a fixed test page to that printer. Init must run
 * first: it stores the context used for toasts, resources and the logo bitmap, and it sets the
 * flag that printTestPage checks. A device picked in the list becomes the printer through
 * ToggleConnection, and MainActivity then connects it and calls printTestPage. The byte arrays are
 * raw command sequences sent through printByteData, and mPairReceiver reports pairing changes as
 * toasts.
 */
package com.galrelix.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.galrelix.R;
import com.galrelix.printer.Arabic.ArabicUtil;
import com.galrelix.printer.Arabic.Utf8ToUnicode;

public class PrinterUtil {

    /**
     * Null until Init runs; every method that reads resources or shows a toast through it depends
     * on that call.
     */
    static Context c;
    public static boolean initialized;

    public static void Init(Context mContext) {
        c = mContext;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered on the context passed in, which DeviceListActivity gives as the application
        // context, so pairing toasts keep arriving after that screen closes.
        c.registerReceiver(mPairReceiver, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initialized = true;
    }

    /**
     * Closes the shared printer's connection if it has one, then replaces it with a new wrapper
     * for this device.
     */
    public static void ToggleConnection(BluetoothDevice device) {
        if (printer != null && printer.isConnected()) {
            printer.finish();
            showToast(c, "Printer disconnected");
        }
        // The new wrapper is not connected here; connectPrinter is called on it later from
        // MainActivity.
        printer = new BluetoothPrinter(device);
    }

    /**
     * Overwritten by Init and by each of the two checks below with the current default adapter.
     */
    public static BluetoothAdapter mBluetoothAdapter;

    public static boolean isSupportingBluetoth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the hardware has no Bluetooth, which is what this
        // check answers.
        return (mBluetoothAdapter != null);
    }

    public static boolean isBluetoothEnabled() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled())
            return true;
        else
            return false;
    }

    /**
     * The single current printer, replaced on every device pick and null until the first one.
     */
    public static BluetoothPrinter printer;

    public static BluetoothPrinter getPrinter() {
        return printer;
    }

    public static void openBluetoothConnection() {
    }


    public static void printTestPage(Context context) {

        // Both guards return without any message; only the not-connected case shows a toast.
        if (!initialized) return;
        if (printer == null) return;

        if (!printer.isConnected()) {
            showToast(context, "Printer is not connected");
            return;
        }
        showToast(context, "Printing");
        /*Printer Initialize*/
        printer.printByteData(new byte[]{27, 64});

        printer.printByteData(FONT_UTF8);

        // Feed empty sheet of paper
        printer.feedPaper();

        //print text align center
        printer.setAlign(100);
        printer.printText("CENTER TEXT");
        printer.addNewLine();

        //print text align right
        printer.setAlign(101);
        printer.printText("Right text");
        printer.addNewLine();

        //print text align left
        printer.setAlign(102);
        printer.printText("Left text");
        printer.addNewLine();

        //Print with bold style
        printer.setAlign(100);
        printer.setBold(true);
        printer.printText("BOLD TEXT");
        printer.addNewLine();
        printer.setBold(false);

        printer.addNewLine();
        printer.setAlign(100);
        //Print with normal style
        printer.printByteData(NORMAL);

        // Print arabic text
        printer.printText(new String(AR) + ArabicUtil.convertToUnicodeString(c.getResources().getString(R.string.ar_center)), "UTF8");
        printer.addNewLine();

        //Print with double width and height
        printer.printByteData(DW);

        // Print arabic text
        printer.printText(new String(AR) + ArabicUtil.convertToUnicodeString(c.getResources().getString(R.string.ar_bold)), "UTF8");
        printer.addNewLine();
        //Print with double width and height
        printer.printByteData(DW);

        // Repeats the page's opening pair of sends, the two bytes and then FONT_UTF8, before the
        // left and right Arabic lines.
        printer.printByteData(new byte[]{27, 64});
        printer.printByteData(FONT_UTF8);
        // Print with arabic
        printer.printByteData(LEFT);
        printer.printText(new String(AR) + ArabicUtil.convertToUnicodeString(c.getResources().getString(R.string.ar)), "UTF8");
        printer.addNewLine();

        printer.addNewLine();
        printer.printByteData(DW);

        // Print with right arabic
        printer.printByteData(RIGHT);
        printer.printText(new String(AR) + ArabicUtil.convertToUnicodeString(c.getResources().getString(R.string.ar_right)), "UTF8");
        printer.addNewLine();

        // Alignment and NORMAL are restored here, so the image, barcode and lines that follow
        // don't inherit the DW sent just before.
        printer.setAlign(100);
        printer.addNewLine();
        printer.printByteData(NORMAL);
        printer.addNewLine();

        // Print image
        printer.printImage(getBitmap());
        printer.addNewLine();

        // Setting Bar Code and data
        String barcodedata = "978020137962";
        printer.setBarCode(10, 80, 100, (byte) 65);
        printer.printBarCode(barcodedata);
        printer.addNewLine();

        //Print digits
        printer.printText("0123456789");
        printer.addNewLine();

        //Print the line
        int lineStyle = 0; //0 ~ 5
        // Each style from 0 to 5 is printed twice, first with true and then with false, each on
        // its own line, which makes twelve lines in all.
        printer.printLine(true, lineStyle);
        printer.addNewLine();
        printer.printLine(false, lineStyle);
        printer.addNewLine();
        lineStyle = 1;
        printer.printLine(true, lineStyle);
        printer.addNewLine();
        printer.printLine(false, lineStyle);
        printer.addNewLine();
        lineStyle = 2;
        printer.printLine(true, lineStyle);
        printer.addNewLine();
        printer.printLine(false, lineStyle);
        printer.addNewLine();
        lineStyle = 3;
        printer.printLine(true, lineStyle);
        printer.addNewLine();
        printer.printLine(false, lineStyle);
        printer.addNewLine();
        lineStyle = 4;
        printer.printLine(true, lineStyle);
        printer.addNewLine();
        printer.printLine(false, lineStyle);
        printer.addNewLine();
        lineStyle = 5;
        printer.printLine(true, lineStyle);
        printer.addNewLine();
        printer.printLine(false, lineStyle);
        printer.addNewLine();

        // Feed paper
        printer.feedPaper();
    }

    public static Bitmap getBitmap() {
        // Uses the context stored by Init, so calling this before Init fails on a null context.
        return BitmapFactory.decodeResource(c.getResources(), R.drawable.logo);
    }


    public static void showToast(Context context, String Message) {
        Toast.makeText(context, Message, Toast.LENGTH_SHORT).show();
    }

    public static byte[] LF = new byte[1];
    public static byte[] DW;
    public static byte[] NORMAL = new byte[2];
    public static byte[] ENG = new byte[3];
    public static byte[] AR = new byte[3];
    public static byte[] FONT_UTF8 = new byte[5];
    public static byte[] FONT_GB = new byte[5];
    /**
     * CENTER, LEFT and RIGHT share their first two bytes and differ only in the last one, as do
     * ENG and AR, and FONT_UTF8 and FONT_GB.
     */
    public static byte[] CENTER = new byte[3], LEFT = new byte[3], RIGHT = new byte[3];

    static {
        // The static block runs once when the class loads, so every array is filled before Init or
        // any print call.
        CENTER[0] = 0x1B;
        CENTER[1] = 0x61;
        CENTER[2] = 0x01;

        LEFT[0] = 0x1B;
        LEFT[1] = 0x61;
        LEFT[2] = 0x00;

        RIGHT[0] = 0x1B;
        RIGHT[1] = 0x61;
        RIGHT[2] = 0x02;

        LF[0] = (byte) 0x0A;

        // DW and NORMAL each hold two three-byte commands with the same prefix; the last one counts.
        DW = new byte[]{0x1d, 0x21, (byte) 0b10000, 0x1d, 0x21, 0x11};
        // Replaces the two-byte array from NORMAL's declaration with this six-byte one; DW gets
        // its only value on the line above.
        NORMAL = new byte[]{0x1d, 0x21, 0x0, 0x1d, 0x21, 0x00};
        ENG[0] = 0x1B;
        ENG[1] = 0x48;
        ENG[2] = 0x01;

        AR[0] = 0x1B;
        AR[1] = 0x48;
        AR[2] = 0x00;

        FONT_UTF8[0] = 0x1B;
        FONT_UTF8[1] = 0x06;
        FONT_UTF8[2] = 0x1B;
        FONT_UTF8[3] = (byte) 0xFA;
        FONT_UTF8[4] = 0x06;

        FONT_GB[0] = 0x1B;
        FONT_GB[1] = 0x06;
        FONT_GB[2] = 0x1B;
        FONT_GB[3] = (byte) 0xFA;
        FONT_GB[4] = 0x00;
    }

    public final static BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only two transitions give a toast, bonding to bonded and bonded to none; all
                // others are ignored, including missing extras, which default to ERROR.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    showToast(context, "Paired");
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    showToast(context, "Unpaired");
                }
            }
        }
    };


    /**
     * Strips spaces and then inserts one after every fourth character: "1234 5678 1234" becomes
     * "123456781234" and then "1234 5678 1234 ", keeping a trailing space when the length is a
     * multiple of four; empty input gives "".
     */
    public static String getStructuredCard(String cardNumber) {
        String Number = "";
        char[] myNameChars = cardNumber.replace(" ", "").toCharArray();

        for (int i = 1; i <= myNameChars.length; i++) {
            // Number is empty only before the first character, so this branch just seeds the
            // result with it.
            if (Number.equals("")) {
                Number = String.valueOf(myNameChars[i - 1]);
            } else if (i % 4 == 0) {
                Number = Number.concat(String.valueOf(myNameChars[i - 1])).concat(" ");
            } else {
                Number = Number.concat(String.valueOf(myNameChars[i - 1]));
            }

        }
        return Number;
    }

    /**
     * Splits Utf8ToUnicode's output on "#P#" and reads each piece as a hexadecimal code for one
     * char, so the pieces "0041" and "0042" give "AB". A piece that isn't hex makes parseInt throw
     * NumberFormatException, and a code above FFFF keeps only its low 16 bits through the char
     * cast. Synchronized on the class, so only one thread runs it at a time.
     */
    public static synchronized String convertToUnicodeString(String str) {
        String flag1 = "";
        Utf8ToUnicode e = new Utf8ToUnicode(str, "#P#", false, true, false, true);
        flag1 = e.getUnicode();

        String[] allChars = flag1.split("#P#");
        String result = "";
        for (int ii = 0; ii < allChars.length; ii++) {
            // split keeps a leading empty piece but drops trailing ones itself; this check skips
            // the leading one and any left between two markers.
            if (!allChars[ii].equals("")) {
                int charCode = Integer.parseInt(allChars[ii], 16);
                result = result.concat(String.valueOf((char) charCode));
            }
        }
        return result;
    }
}
