/*
 * Native entry points for KCF tracking and panorama stitching that take native image addresses as
 * long values.
 */
package com.lanrivel.gimbal;

public class OpenCvLoad{

    /* Kcf track */
    public static native void KcfTrackerInit(int x, int y, int width, int height, long frame);

    public static native int[] KcfTrackerUpdate(long frame);

    /* Panorama */
    public static native boolean Pano(long[] addr,String filePath);

}
