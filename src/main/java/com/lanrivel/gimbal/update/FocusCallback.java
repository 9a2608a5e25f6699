/*
 * Focus callbacks: whether focusing succeeded, and the rectangle of the focus area.
 */
package com.lanrivel.gimbal.update;

import android.graphics.Rect;

public interface FocusCallback {

    void onFocusResult(boolean success);

    void onFocusArea(Rect rect);
}
