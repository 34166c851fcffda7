package com.galrelix.printer.Arabic;

/**
 * Writes each UTF-16 unit of a text as hex, e.g. "#P#0627#P#0644" for the separator "#P#".
 */
public class Utf8ToUnicode {

    private final String text, separator;
    private final boolean upperCase, separatorBefore, separatorAfter, fourDigits;

    /**
     * separatorBefore puts the separator ahead of each code, separatorAfter after it; fourDigits
     * pads each code to four hex digits.
     */
    public Utf8ToUnicode(String text, String separator, boolean upperCase, boolean separatorBefore, boolean separatorAfter, boolean fourDigits) {
        this.text = text;
        this.separator = separator;
        this.upperCase = upperCase;
        this.separatorBefore = separatorBefore;
        this.separatorAfter = separatorAfter;
        this.fourDigits = fourDigits;
    }

    public String getUnicode() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String hex = Integer.toHexString(text.charAt(i));
            if (fourDigits) hex = "0000".substring(hex.length()) + hex;
            if (separatorBefore || (!separatorAfter && i > 0)) out.append(separator);
            out.append(upperCase ? hex.toUpperCase() : hex);
            if (separatorAfter) out.append(separator);
        }
        return out.toString();
    }
}
