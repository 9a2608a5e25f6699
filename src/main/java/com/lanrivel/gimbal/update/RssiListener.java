/*
 * Receives one signal strength reading as an int through onRssiRead.
 */
package com.lanrivel.gimbal.update;

public interface RssiListener {

    void onRssiRead(int rssi);
}
