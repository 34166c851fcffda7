/*
 * Plain holder pairing a paired device with its display name and address.
 */
package com.galrelix.printer;

import android.bluetooth.BluetoothDevice;

public class ListBluetoothDevice {

    public String DeviceName;
    public String deviceMacAddress;
    public BluetoothDevice device;
}
