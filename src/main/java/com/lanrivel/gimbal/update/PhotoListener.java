/*
 * Receives each taken photo as a Bitmap through onPhotoTaken.
 */
package com.lanrivel.gimbal.update;

import android.graphics.Bitmap;

public interface PhotoListener {

    void onPhotoTaken(Bitmap bitmap);
}
