package com.galrelix.printer.Arabic;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;
import android.icu.text.Bidi;

public class ArabicUtil {

    /**
     * Arabic letters become their joined presentation forms, and the line is put in visual order,
     * since a printer lays characters left to right. Text that cannot be shaped is returned as is.
     */
    public static String convertToUnicodeString(String text) {
        try {
            String shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text);
            return new Bidi(shaped, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT).writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            return text;
        }
    }
}
