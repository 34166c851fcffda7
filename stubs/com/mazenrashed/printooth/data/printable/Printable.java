// Stand-in for Printooth (com.mazenrashed.printooth): one piece of a print job as ESC/POS bytes.
package com.mazenrashed.printooth.data.printable;

public interface Printable {
    byte[] getPrintableByteArray();
}
