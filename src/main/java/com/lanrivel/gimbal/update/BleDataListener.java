/*
 * Receives each chunk of incoming raw bytes as one byte array.
 */
package com.lanrivel.gimbal.update;

public interface BleDataListener {

    void onDataReceived(byte[] data);
}
