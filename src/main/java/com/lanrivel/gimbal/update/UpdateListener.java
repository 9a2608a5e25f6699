package com.lanrivel.gimbal.update;

/** Tells that a changelog has arrived from the server. */
public interface UpdateListener {

    void onBleChangelog();

    void onFirmwareChangelog();
}
