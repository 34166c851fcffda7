// Stand-in for DantSu ESCPOS-ThermalPrinter-Android: a bitmap as the hex of its GS v 0 raster command.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;

import com.dantsu.escposprinter.EscPosPrinter;

public final class PrinterTextParserImg {
    private PrinterTextParserImg() {
    }

    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap) {
        byte[] bytes = printer.bitmapToBytes(bitmap);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
}
