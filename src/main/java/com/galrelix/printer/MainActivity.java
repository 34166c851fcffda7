/*
 * Start screen that checks for Bluetooth, asks for it to be turned on and always opens the device
 * picker at launch. Its print button connects the printer that PrinterUtil holds after a device is
 * picked, then prints the test page. onActivityResult enables or disables the three buttons
 * depending on the answer to the enable request.
 */
package com.galrelix.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galrelix.R;

public class MainActivity extends AppCompatActivity {

    /**
     * Ties both enable-Bluetooth prompts to the branch in onActivityResult that handles their
     * answer.
     */
    private final int REQUEST_ENABLE_BT = 1;
    private Button search, enableBluetoothBtn, printTestPage;

    public static ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        search = findViewById(R.id.search);
        enableBluetoothBtn = findViewById(R.id.enable_bluetooth);
        printTestPage = findViewById(R.id.print_test_page);
        search.setOnClickListener(v -> startActivity(new Intent(this, DeviceListActivity.class)));
        enableBluetoothBtn.setOnClickListener(v -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT));
        // A printer picked from the device list is connected first, then the page prints.
        printTestPage.setOnClickListener(v -> {
            BluetoothPrinter printer = PrinterUtil.getPrinter();
            // A null printer goes straight to printTestPage, which then returns without a message;
            // a printer that is already connected prints at once.
            if (printer == null || printer.isConnected()) PrinterUtil.printTestPage(this);
            else printer.connectPrinter(new BluetoothPrinter.PrinterConnectListener() {
                @Override
                public void onConnected() {
                    PrinterUtil.printTestPage(MainActivity.this);
                }

                @Override
                public void onFailed() {
                    PrinterUtil.showToast(MainActivity.this, "Printer connection failed");
                }
            });
        });

        // isBluetoothEnabled is only reached after support is confirmed, so it never sees a null
        // adapter from here.
        if (PrinterUtil.isSupportingBluetoth()) {
            if (!PrinterUtil.isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        else {
            Toast.makeText(this, "This device doesn't support any Bluetooth hardware!", Toast.LENGTH_SHORT).show();
        }

        // Opens regardless of the Bluetooth state; without an adapter the list simply shows empty.
        startActivity(new Intent(this, DeviceListActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Bluetooth enabled!", Toast.LENGTH_SHORT).show();
                // When Bluetooth is on, enabling is no longer offered and search and print become
                // usable; the else branch does the reverse and shows the enable button.
                enableBluetoothBtn.setEnabled(false);
                search.setEnabled(true);
                printTestPage.setEnabled(true);
            } else {
                Toast.makeText(this, "Bluetooth isn't enabled!", Toast.LENGTH_SHORT).show();
                enableBluetoothBtn.setVisibility(View.VISIBLE);
                enableBluetoothBtn.setEnabled(true);
                search.setEnabled(false);
                printTestPage.setEnabled(false);
            }
        }
    }
}
