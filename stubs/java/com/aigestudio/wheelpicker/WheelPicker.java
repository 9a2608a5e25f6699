// Stand-in for the WheelPicker library (com.aigestudio.wheelpicker), written for this project.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private List<?> data = new ArrayList<>();
    private int selected;
    private float downY;
    private OnWheelChangeListener listener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setData(List<?> data) {
        this.data = data;
        selected = Math.max(0, Math.min(selected, data.size() - 1));
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        // The position is stored unclamped, unlike the library, which clamps it to the data range;
        // an out-of-range value highlights no row in onDraw.
        selected = position;
        invalidate();
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < data.size(); i++) {
            paint.setColor(i == selected ? Color.WHITE : Color.GRAY);
            canvas.drawText(String.valueOf(data.get(i)), getWidth() / 2f, centerY + (i - selected) * itemHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dy = event.getY() - downY;
            int step;
            if (Math.abs(dy) > touchSlop) {
                step = dy < 0 ? 1 : -1;
            } else {
                step = event.getY() < getHeight() / 2f ? -1 : 1;
            }
            int position = Math.max(0, Math.min(selected + step, data.size() - 1));
            if (position != selected) {
                selected = position;
                invalidate();
                if (listener != null) {
                    listener.onWheelSelected(position);
                }
            }
        }
        return true;
    }

    public interface OnWheelChangeListener {

        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }
}
