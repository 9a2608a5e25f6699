package com.lanrivel.gimbal.download;

import java.util.UUID;

/** The gimbal's BLE services and characteristics, calibration positions and handler message types. */
public class CameraMessage {

    public static final UUID writeServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyCharUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    // Device Information service
    public static final UUID readServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerCharUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID modelCharUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID versionCharUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /** Expected acceleration (x, y, z in g) of the six calibration positions. */
    public static final float[][] calibrationTable = {
            {0f, 0f, 1f}, {0f, 0f, -1f}, {1f, 0f, 0f}, {-1f, 0f, 0f}, {0f, 1f, 0f}, {0f, -1f, 0f}
    };

    public enum UpdateResult {
        UPDATE_NO_MATCH, UPDATE_TEST_ERR
    }

    public enum MessageType {
        MSG_EXIT, SELECT_VALUE, WINDOW_REC, WINDOW_FLASH, WINDOW_HDR, INTERNET_ERR
    }
}
