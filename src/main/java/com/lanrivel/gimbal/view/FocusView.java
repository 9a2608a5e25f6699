/*
 * Shows a square focus marker with white or green corner brackets at a tapped point and hides it
 * again after a short idle period. A Timer ticks every 500 ms from construction and decrements a
 * shared countdown; once it reaches zero, each tick posts a message to a Handler, which hides the
 * view on the Handler's thread. showFocusAt and setFocused both show the view and reset the
 * countdown to 2, so the marker stays up while calls keep coming.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrivel.gimbal.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FocusView extends ImageView {
    private Paint paint;
    private int viewWidth;

    /**
     * Bound to the looper of the thread that constructs the view, normally the main thread, so
     * hiding runs there rather than on the Timer thread.
     */
    private FocusHandler handler = new FocusHandler(this);
    private Timer timer = new Timer();

    /**
     * volatile because the UI thread writes it while the Timer thread reads and decrements it.
     */
    private volatile int countdown;

    public FocusView(Context context) {
        super(context);
        initView();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        setVisibility(View.GONE);

        // Ticks start at once; after a reset to 2 they go 2 to 1, 1 to 0, then send, so the view
        // hides on the third tick, about 1 to 1.5 seconds later.
        timer.schedule(new HideTimerTask(), 0, 500);
        countdown = 2;
    }

    // Hides the view once the countdown has run out
    class HideTimerTask extends TimerTask {
        @Override
        public void run() {
            // While the countdown stays at zero or below, every tick sends the hide message again.
            if (countdown <= 0) {
                handler.sendEmptyMessage(0);
            } else {
                countdown--;
            }
        }
    }

    // The view leaves its window when its screen is destroyed, and the countdown ends with it.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the width is used for both axes, so the brackets assume a square view; the arm
        // length is 35% of the side after integer halving.
        int armLength = (int) (viewWidth / 2 * 0.7);
        canvas.drawLines(new float[]{
                6, 6, armLength, 6,
                6, 6, 6, armLength,
                viewWidth - armLength, 6, viewWidth - 6, 6,
                viewWidth - 6, 6, viewWidth - 6, armLength,
                6, viewWidth - armLength, 6, viewWidth - 6,
                6, viewWidth - 6, armLength, viewWidth - 6,
                viewWidth - armLength, viewWidth - 6, viewWidth - 6, viewWidth - 6,
                viewWidth - 6, viewWidth - armLength, viewWidth - 6, viewWidth - 6
        }, paint);
        super.onDraw(canvas);
    }

    public void showFocusAt(int x, int y) {
        paint.setColor(getResources().getColor(R.color.white));
        setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Margins put the view's centre on (x, y) using its measured size, e.g. a 120-pixel view
        // tapped at (400, 300) gets top margin 240 and left margin 340.
        layoutParams.topMargin = y - getMeasuredHeight() / 2;
        layoutParams.leftMargin = x - getMeasuredWidth() / 2;
        setLayoutParams(layoutParams);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.focus_show);
        startAnimation(anim);
        countdown = 2;
    }

    public void setFocused(boolean success) {
        // Success turns the brackets green and replays the show animation, while failure sets them
        // white and stops any running animation; either way the view is shown and the hide
        // countdown restarts.
        if (success) {
            paint.setColor(getResources().getColor(R.color.green));
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.focus_show);
            startAnimation(anim);
        } else {
            paint.setColor(getResources().getColor(R.color.white));
            clearAnimation();
        }
        setVisibility(View.VISIBLE);
        countdown = 2;
    }

    /**
     * Holds the view only weakly so a pending message does not keep a detached view alive.
     */
    static class FocusHandler extends Handler {
        WeakReference<FocusView> viewRef;

        public FocusHandler(FocusView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            viewRef.get().setVisibility(View.GONE);
        }
    }
}
