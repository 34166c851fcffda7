// Stand-in for Printooth (com.mazenrashed.printooth): ESC/POS argument values of the print modes.
package com.mazenrashed.printooth.data.printer;

public final class DefaultPrinter {
    /** ESC a n */
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    /** ESC E n */
    public static final int EMPHASIZED_MODE_NORMAL = 0;
    public static final int EMPHASIZED_MODE_BOLD = 1;
    /** GS ! n */
    public static final int FONT_SIZE_NORMAL = 0x00;
    public static final int FONT_SIZE_LARGE = 0x11;

    private DefaultPrinter() {
    }
}
