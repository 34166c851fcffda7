package com.galrelix.lite.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the device's built-in printer service where the device has one; elsewhere binding is
 * refused and printing goes over BluetoothUtil.
 */
public class SunmiPrintHelper {

    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private static Context appContext;
    private static boolean bound;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    public void initSunmiPrinterService(Context context) {
        if (context != null) appContext = context.getApplicationContext();
        initPrinter();
    }

    /** Binds the printer service if not bound yet; never throws. */
    public void initPrinter() {
        if (bound || appContext == null) return;
        try {
            bound = appContext.bindService(new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            bound = false;
        }
    }
}
