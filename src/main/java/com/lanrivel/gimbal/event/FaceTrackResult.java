package com.lanrivel.gimbal.event;

/** The box the tracker found in the last frame: x, y, width, height. */
public class FaceTrackResult {

    private final int[] bounds;

    public FaceTrackResult(int[] bounds) {
        this.bounds = bounds;
    }

    public int[] getBounds() {
        return bounds;
    }
}
