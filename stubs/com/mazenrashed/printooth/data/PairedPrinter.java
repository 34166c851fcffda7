// Stand-in for Printooth (com.mazenrashed.printooth): name and address of the paired printer.
package com.mazenrashed.printooth.data;

public class PairedPrinter {
    private final String name;
    private final String address;

    public PairedPrinter(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
