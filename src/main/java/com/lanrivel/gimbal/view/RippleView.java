/*
 * RelativeLayout that records where a touch went down and starts a 250 ms ripple in performClick.
 * dispatchDraw paints a growing circle over the children. A main-thread Handler calls the listener
 * once the duration ends. A startTime below zero means no ripple is running, and a centerX below
 * zero means no touch point is recorded.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Row container that draws an expanding ripple on click and reports when the ripple has ended.
 */
public class RippleView extends RelativeLayout {
    private static final int DURATION = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRippleCompleteListener onRippleCompleteListener;
    private float centerX = -1;
    private float centerY = -1;
    private long startTime = -1;

    /**
     * Clears the ripple and notifies the listener, DURATION ms after the most recent click.
     */
    private final Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            startTime = -1;
            invalidate();
            if (onRippleCompleteListener != null) {
                onRippleCompleteListener.onRippleComplete(RippleView.this);
            }
        }
    };

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(0x33000000);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        onRippleCompleteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            centerX = event.getX();
            centerY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A click that came without a touch, such as one from a keyboard, ripples from the centre.
        if (centerX < 0) {
            centerX = getWidth() / 2f;
            centerY = getHeight() / 2f;
        }
        startTime = SystemClock.uptimeMillis();
        // Dropping the pending callback restarts the timer, so rapid clicks produce one
        // completion, 250 ms after the last click.
        handler.removeCallbacks(completeRunnable);
        handler.postDelayed(completeRunnable, DURATION);
        invalidate();
        return super.performClick();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (startTime < 0) {
            return;
        }
        // Ripple progress from 0 to 1. At 125 ms in, it is 0.5.
        float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
        // Distance to the farthest corner, so a full ripple covers the whole view. A touch at the
        // centre of a 200x100 view gives hypot(100, 50) ≈ 111.8.
        float maxRadius = (float) Math.hypot(Math.max(centerX, getWidth() - centerX),
                Math.max(centerY, getHeight() - centerY));
        canvas.drawCircle(centerX, centerY, maxRadius * fraction, paint);
        if (fraction < 1f) {
            // Requests another frame until the circle is full.
            postInvalidateOnAnimation();
        } else {
            // Forgets the touch point so a later touchless click uses the centre. startTime stays
            // set, so the full circle keeps being drawn until completeRunnable clears it.
            centerX = -1;
        }
    }

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }
}
