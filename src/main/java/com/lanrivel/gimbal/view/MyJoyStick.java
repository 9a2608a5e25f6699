/*
 * Touch joystick view. onTouchEvent turns each down or move into an offset from the centre, clamps
 * it to a circle, keeps it for onDraw and reports it to the listener. The reported value is scaled
 * to -1..1 with y flipped. Up or cancel recentres the knob and reports (0, 0). Either axis can be
 * locked, so its offset stays zero.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Joystick reporting the knob offset as x (right positive) and y (up positive), each in -1..1.
 */
public class MyJoyStick extends View {
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JoyStickListener listener;
    private boolean horizontalEnable = true;
    private boolean verticalEnable = true;
    private float knobX;
    private float knobY;

    public MyJoyStick(Context context) {
        super(context);
        init();
    }

    public MyJoyStick(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        basePaint.setColor(0x33000000);
        knobPaint.setColor(0xAA000000);
    }

    public void setMyJoyStickListener(JoyStickListener listener) {
        this.listener = listener;
    }

    public void setHorizontalEnable(boolean enable) {
        horizontalEnable = enable;
    }

    public void setVerticalEnable(boolean enable) {
        verticalEnable = enable;
    }

    private float knobRadius() {
        // The knob's radius is a sixth of the smaller side, so the knob spans a third of it.
        return Math.min(getWidth(), getHeight()) / 6f;
    }

    private float travel() {
        // Travel keeps the knob inside the base circle. On a 300 px square the knob radius is 50,
        // so travel is 150 - 50 = 100.
        return Math.min(getWidth(), getHeight()) / 2f - knobRadius();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A locked axis contributes zero, so the knob slides only along the other one.
                float dx = horizontalEnable ? event.getX() - getWidth() / 2f : 0;
                float dy = verticalEnable ? event.getY() - getHeight() / 2f : 0;
                float travel = travel();
                float distance = (float) Math.hypot(dx, dy);
                // Clamping keeps the direction but limits the length. On that 300 px view, a touch
                // 200 px right of centre becomes dx 100 and reports x = 1.
                if (distance > travel) {
                    dx = dx * travel / distance;
                    dy = dy * travel / distance;
                }
                knobX = dx;
                knobY = dy;
                // Before layout the width and height are 0, so travel is 0. Skipping the callback
                // then avoids dividing by zero.
                if (listener != null && travel > 0) {
                    // Screen y grows downward, so it is negated to make up positive.
                    listener.onMove(dx / travel, -dy / travel);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0;
                knobY = 0;
                if (listener != null) {
                    listener.onMove(0, 0);
                }
                break;
        }
        invalidate();
        // Consuming every event keeps the rest of the gesture's moves and its up coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, Math.min(cx, cy), basePaint);
        canvas.drawCircle(cx + knobX, cy + knobY, knobRadius(), knobPaint);
    }

    public interface JoyStickListener {
        void onMove(float x, float y);
    }
}
