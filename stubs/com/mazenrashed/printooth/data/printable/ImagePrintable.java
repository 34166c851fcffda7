// Stand-in for Printooth (com.mazenrashed.printooth): a bitmap printed as a GS v 0 raster image.
package com.mazenrashed.printooth.data.printable;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ImagePrintable implements Printable {
    private final byte[] bytes;

    private ImagePrintable(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getPrintableByteArray() {
        return bytes;
    }

    public static class Builder {
        private final Bitmap bitmap;
        private int alignment;
        private int newLinesAfter;

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Builder setAlignment(int alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder setNewLinesAfter(int newLinesAfter) {
            this.newLinesAfter = newLinesAfter;
            return this;
        }

        public ImagePrintable build() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{0x1B, 'a', (byte) alignment});
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int bw = (w + 7) / 8;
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
            for (int i = 0; i < newLinesAfter; i++) out.write('\n');
            return new ImagePrintable(out.toByteArray());
        }

        private static boolean dark(int c) {
            return Color.alpha(c) > 127 && (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128;
        }
    }
}
