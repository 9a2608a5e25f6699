/*
 * Firmware download callbacks: float progress, a failure, or the downloaded File.
 */
package com.lanrivel.gimbal.update;

import java.io.File;

public interface FirmwareDownloadListener {

    void onProgress(float progress);

    void onDownloadFailed();

    void onDownloaded(File file);
}
