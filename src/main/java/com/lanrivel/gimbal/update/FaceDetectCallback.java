package com.lanrivel.gimbal.update;

import android.graphics.Rect;

public interface FaceDetectCallback {

    /** rect is the face in view coordinates, dx and dy its centre in the camera's face space. */
    void onFaceDetected(Rect rect, int dx, int dy);
}
