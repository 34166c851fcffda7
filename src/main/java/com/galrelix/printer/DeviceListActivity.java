/*
 * Lists the phone's already-paired Bluetooth devices so one can be picked as the printer. onCreate
 * sets up PrinterUtil's shared state, binds DeviceListAdapter to the static DeviceList, and then
 * fills that list. Tapping a row is handled by the adapter, which hands the device to PrinterUtil
 * and closes this screen.
 */
package com.galrelix.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelix.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {

    private DeviceListAdapter newAdapter;
    /**
     * Static, so entries outlive the activity; SearchDevices clears it before each fill so entries
     * from an earlier visit don't pile up.
     */
    public static List<ListBluetoothDevice> DeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any row can be tapped, because the click path may toast through the context
        // PrinterUtil stores here.
        PrinterUtil.Init(getApplicationContext());

        setContentView(R.layout.activity_device_list);
        RecyclerView Devices_list = findViewById(R.id.devices_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        Devices_list.setHasFixedSize(true);
        Devices_list.setLayoutManager(linearLayoutManager);
        // The adapter keeps this same list object, so SearchDevices changes the rows in place.
        newAdapter = new DeviceListAdapter(this, DeviceList);
        Devices_list.setAdapter(newAdapter);
        SearchDevices();
    }

    @Override
    protected void onDestroy() {
        setResult(RESULT_OK);
        super.onDestroy();
    }

    void SearchDevices() {
        DeviceList.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter the method returns right after the clear, and the screen stays
        // empty.
        if (adapter == null) return;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            ListBluetoothDevice cur = new ListBluetoothDevice();
            cur.DeviceName = device.getName();
            cur.deviceMacAddress = device.getAddress();
            cur.device = device;
            DeviceList.add(cur);
        }
        // The list was changed in place, so the RecyclerView has to be told to redraw.
        newAdapter.notifyDataSetChanged();
    }
}
