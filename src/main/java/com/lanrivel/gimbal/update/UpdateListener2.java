package com.lanrivel.gimbal.update;

import com.lanrivel.gimbal.download.CameraMessage;

/** Progress of the firmware transfer over BLE. */
public interface UpdateListener2 {

    void onProgress(int progress);

    void onUpdateFinished();

    void onUpdateError(CameraMessage.UpdateResult result);
}
