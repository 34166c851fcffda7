// Stand-in for Printooth (com.mazenrashed.printooth): a text line with alignment, emphasis and size.
package com.mazenrashed.printooth.data.printable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class TextPrintable implements Printable {
    private final byte[] bytes;

    private TextPrintable(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getPrintableByteArray() {
        return bytes;
    }

    public static class Builder {
        private String text = "";
        private int alignment;
        private int emphasizedMode;
        private int fontSize;
        private int newLinesAfter;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setAlignment(int alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder setEmphasizedMode(int emphasizedMode) {
            this.emphasizedMode = emphasizedMode;
            return this;
        }

        public Builder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder setNewLinesAfter(int newLinesAfter) {
            this.newLinesAfter = newLinesAfter;
            return this;
        }

        public TextPrintable build() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{0x1B, 'a', (byte) alignment, 0x1B, 'E', (byte) emphasizedMode, 0x1D, '!', (byte) fontSize});
            out.writeBytes(text.getBytes(Charset.forName("windows-1252")));
            for (int i = 0; i < newLinesAfter; i++) out.write('\n');
            return new TextPrintable(out.toByteArray());
        }
    }
}
