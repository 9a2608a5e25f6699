/*
 * OTA callbacks: integer progress, completion, or an error given as a message string.
 */
package com.lanrivel.gimbal.update;

public interface OtaListener {

    void onOtaProgress(int progress);

    void onOtaFinished();

    void onOtaError(String error);
}
