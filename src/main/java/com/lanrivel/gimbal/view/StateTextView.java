/*
 * TextView that setInforText makes visible with new text. A main-thread Handler hides it 1500 ms
 * after the most recent call.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shows a state message for a moment and then hides itself.
 */
public class StateTextView extends TextView {
    private static final int SHOW_TIME = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public StateTextView(Context context) {
        super(context);
    }

    public StateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInforText(String text) {
        setText(text);
        setVisibility(View.VISIBLE);
        // Cancelling the pending hide restarts the timer. A second message shown 1 s after the
        // first stays the full 1.5 s instead of vanishing after 0.5 s.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, SHOW_TIME);
    }
}
