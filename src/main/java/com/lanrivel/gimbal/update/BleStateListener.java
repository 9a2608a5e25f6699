/*
 * Connection callbacks: the link was made, or it was lost from the given device address.
 */
package com.lanrivel.gimbal.update;

public interface BleStateListener {

    void onConnected();

    void onDisconnected(String deviceAddr);
}
