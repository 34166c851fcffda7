package com.galrelix.lite.utils;

import android.graphics.Bitmap;

/**
 * ESC/POS command bytes.
 */
public class ESCUtil {

    public static byte[] init_printer() {
        return new byte[]{0x1B, 0x40};
    }

    public static byte[] boldOn() {
        return new byte[]{0x1B, 0x45, 0x01};
    }

    public static byte[] boldOff() {
        return new byte[]{0x1B, 0x45, 0x00};
    }

    public static byte[] underlineWithOneDotWidthOn() {
        return new byte[]{0x1B, 0x2D, 0x01};
    }

    public static byte[] underlineOff() {
        return new byte[]{0x1B, 0x2D, 0x00};
    }

    /** 0 left, 1 centre, 2 right. */
    public static byte[] setAlign(byte align) {
        return new byte[]{0x1B, 0x61, align};
    }

    public static byte[] alignCenter() {
        return setAlign((byte) 1);
    }

    /** Leaves double-byte (Kanji) character mode (FS .). */
    public static byte[] singleByteOff() {
        return new byte[]{0x1C, 0x2E};
    }

    /** Selects the character code table (ESC t n). */
    public static byte[] setCodeSystem(byte charset) {
        return new byte[]{0x1B, 0x74, charset};
    }

    public static byte[] nextLine(int lines) {
        byte[] feed = new byte[lines];
        java.util.Arrays.fill(feed, (byte) 0x0A);
        return feed;
    }

    /** Prints the buffer and feeds three lines (ESC d 3) to clear the cutter. */
    public static byte[] gogogo() {
        return new byte[]{0x1B, 0x64, 0x03};
    }

    /** Partial cut (GS V 1). */
    public static byte[] cutter() {
        return new byte[]{0x1D, 0x56, 0x01};
    }

    /** The bitmap as a GS v 0 raster image, one bit a dot: dark opaque pixels print. */
    public static byte[] printBitmap(Bitmap bitmap) {
        if (bitmap == null) return new byte[0];
        if (bitmap.getConfig() == Bitmap.Config.HARDWARE) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[8 + rowBytes * h];
        byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int lum = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if ((p >>> 24) > 127 && lum < 128) data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }
}
