// Stand-in for Printooth (com.mazenrashed.printooth): the paired printer kept in SharedPreferences.
package com.mazenrashed.printooth;

import android.content.Context;
import android.content.SharedPreferences;

import com.mazenrashed.printooth.data.PairedPrinter;
import com.mazenrashed.printooth.utilities.Printing;

public final class Printooth {
    private static SharedPreferences prefs;
    private static Printing printing;

    private Printooth() {
    }

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("printooth", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        if (prefs == null) throw new IllegalStateException("Printooth.init(context) was not called");
        return prefs;
    }

    public static void setPrinter(String name, String address) {
        prefs().edit().putString("name", name).putString("address", address).apply();
    }

    public static PairedPrinter getPairedPrinter() {
        String address = prefs().getString("address", null);
        return address == null ? null : new PairedPrinter(prefs().getString("name", null), address);
    }

    public static boolean hasPairedPrinter() {
        return getPairedPrinter() != null;
    }

    public static void removeCurrentPrinter() {
        prefs().edit().remove("name").remove("address").apply();
    }

    public static synchronized Printing printer() {
        if (printing == null) printing = new Printing();
        return printing;
    }
}
