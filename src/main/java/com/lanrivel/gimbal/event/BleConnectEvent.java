package com.lanrivel.gimbal.event;

/** Posted when BluetoothLeService is bound. */
public class BleConnectEvent {
}
