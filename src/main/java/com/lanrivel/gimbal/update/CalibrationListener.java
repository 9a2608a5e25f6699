/*
 * Calibration callbacks: raw acceleration readings, each finished axis by its index, and
 * completion.
 */
package com.lanrivel.gimbal.update;

public interface CalibrationListener {

    void onAccelerationRead(float x, float y, float z);

    void onAxisCalibrated(int axisIndex);

    void onCalibrationFinished();
}
