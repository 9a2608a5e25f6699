/*
 * Scan callbacks: Bluetooth on/off changes, and each found device with its signal strength.
 */
package com.lanrivel.gimbal.update;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {

    void onBluetoothStateChanged(boolean state);

    void onDeviceFound(BluetoothDevice device, int rssi);
}
