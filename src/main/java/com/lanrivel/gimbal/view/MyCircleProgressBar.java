/*
 * Custom view that draws a faint full ring, a solid arc over it for the progress, and a title
 * centred inside. setProgress and setProgressTitleModeText only store their value and call
 * invalidate. onDraw reads both values each time it draws.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lanrivel.gimbal.R;

/**
 * Ring showing a 0..100 progress as an arc, with a title text in its middle.
 */
public class MyCircleProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private String titleText = "";

    public MyCircleProgressBar(Context context) {
        super(context);
        init();
    }

    public MyCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(getResources().getColor(R.color.blue));
        // setColor also sets alpha, so setAlpha must come after it. 0x40 out of 0xFF makes the
        // background ring about a quarter opaque under the same blue.
        ringPaint.setAlpha(0x40);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(getResources().getColor(R.color.blue));
        textPaint.setColor(getResources().getColor(R.color.black));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressTitleModeText(String text) {
        titleText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke straddles the path, so insetting the radius by the stroke width keeps the
        // ring inside the view's bounds.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, ringPaint);
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise. Progress 25 sweeps 90 degrees
        // and 100 closes the circle.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, arcPaint);
        // The baseline moves down by half of ascent plus descent, which centres the text
        // vertically. With ascent -15 and descent 4 it sits 5.5 px below cy.
        canvas.drawText(titleText, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
