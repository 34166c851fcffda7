// Stand-in for DantSu ESCPOS-ThermalPrinter-Android: formatted text markup turned into ESC/POS bytes.
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final Pattern TAG = Pattern.compile("<img>([0-9A-Fa-f]*)</img>|<b>|</b>|<font size='big'>|</font>");
    private static final Charset CHARSET = Charset.forName("windows-1252");
    private final BluetoothConnection connection;
    private final int printerWidthPx;

    public EscPosPrinter(BluetoothConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws IOException {
        this.connection = connection.connect();
        this.printerWidthPx = Math.round(printerWidthMM * printerDpi / 25.4f);
    }

    /** Lines may start with [L], [C] or [R]; they hold text, <b>, <font size='big'> and <img>hex</img>. */
    public EscPosPrinter printFormattedTextAndCut(String text, int dotsFeedPaper) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x1B, '@'});
        String[] lines = text.split("\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            String line = lines[i];
            int align = 0;
            if (line.startsWith("[C]")) align = 1;
            else if (line.startsWith("[R]")) align = 2;
            if (line.matches("^\\[[LCR]\\].*")) line = line.substring(3);
            line = line.replaceAll("\\[[LCR]\\]", " ");
            out.writeBytes(new byte[]{0x1B, 'a', (byte) align});
            Matcher m = TAG.matcher(line);
            int from = 0;
            while (m.find()) {
                out.writeBytes(line.substring(from, m.start()).getBytes(CHARSET));
                String tag = m.group();
                if (m.group(1) != null) out.writeBytes(hexToBytes(m.group(1)));
                else if (tag.equals("<b>")) out.writeBytes(new byte[]{0x1B, 'E', 1});
                else if (tag.equals("</b>")) out.writeBytes(new byte[]{0x1B, 'E', 0});
                else if (tag.equals("</font>")) out.writeBytes(new byte[]{0x1D, '!', 0x00});
                else out.writeBytes(new byte[]{0x1D, '!', 0x11});
                from = m.end();
            }
            out.writeBytes(line.substring(from).getBytes(CHARSET));
            out.writeBytes(new byte[]{0x1B, 'E', 0, 0x1D, '!', 0x00, '\n'});
        }
        if (dotsFeedPaper > 0) out.writeBytes(new byte[]{0x1B, 'J', (byte) Math.min(dotsFeedPaper, 255)});
        out.writeBytes(new byte[]{0x1D, 'V', 1});
        connection.write(out.toByteArray());
        connection.send();
        return this;
    }

    /** GS v 0 raster command of the bitmap (scaled down to the paper width), dark pixels set. */
    public byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap.getWidth() > printerWidthPx) {
            int h = Math.max(1, Math.round((float) bitmap.getHeight() * printerWidthPx / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, printerWidthPx, h, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bw = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x1D, 'v', '0', 0, (byte) bw, (byte) (bw >> 8), (byte) h, (byte) (h >> 8)});
        for (int y = 0; y < h; y++) {
            for (int bx = 0; bx < bw; bx++) {
                int b = 0;
                for (int k = 0; k < 8; k++) {
                    int x = bx * 8 + k;
                    if (x < w && dark(bitmap.getPixel(x, y))) b |= 0x80 >> k;
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    private static boolean dark(int c) {
        return Color.alpha(c) > 127 && (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
