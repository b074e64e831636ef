/*
 * Probes the device once, at construction, for classic Bluetooth and Bluetooth Low Energy support
 * through the package manager, and captures the default adapter into private fields.
 */
package com.belnodex.platform.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothCapabilities {

    private Context context;
    private PackageManager packageManager;
    private boolean hasBluetooth;
    private boolean hasBluetoothLe;
    private BluetoothAdapter defaultAdapter;

    public BluetoothCapabilities(Context context) {
        this.context = context;
        this.packageManager = this.context.getPackageManager();

        //Check for the bluetooth capabilities
        hasBluetooth = packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        hasBluetoothLe = packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // getDefaultAdapter returns null on a device without Bluetooth, so this field can be null.
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    }
}
