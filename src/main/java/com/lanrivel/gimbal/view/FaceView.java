/*
 * Draws green corner brackets around a face region and places itself over that region in a
 * RelativeLayout parent. It starts hidden; setFaceRect sizes and positions it from a Rect and
 * shows it, and onDraw draws the brackets from the sizes stored at measurement.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrivel.gimbal.R;

public class FaceView extends ImageView {
    private Paint paint;
    private int viewWidth;
    private int viewHeight;

    public FaceView(Context context) {
        super(context);
        initPaint();
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.green));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are stored as given, not the final measured dimensions, and they drive
        // the bracket geometry.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each arm is 35% of the side, with the halving done in integer division first, so a
        // 201-pixel width gives 100 * 0.7 = 70.
        int armWidth = (int) (viewWidth / 2 * 0.7);
        int armHeight = (int) (viewHeight / 2 * 0.7);
        // Eight segments, two per corner, form L-shaped brackets inset 6 pixels from the edges;
        // drawing before super.onDraw puts any image on top of them.
        canvas.drawLines(new float[]{
                6, 6, armWidth, 6,
                6, 6, 6, armHeight,
                viewWidth - armWidth, 6, viewWidth - 6, 6,
                viewWidth - 6, 6, viewWidth - 6, armHeight,
                6, viewHeight - armHeight, 6, viewHeight - 6,
                6, viewHeight - 6, armWidth, viewHeight - 6,
                viewWidth - armWidth, viewHeight - 6, viewWidth - 6, viewHeight - 6,
                viewWidth - 6, viewHeight - armHeight, viewWidth - 6, viewHeight - 6,
        }, paint);
        super.onDraw(canvas);
    }

    public void setFaceRect(Rect rect) {
        // The Rect's left and top become margins, so it must be in the parent's coordinates; the
        // cast requires a RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        setLayoutParams(layoutParams);
        setVisibility(VISIBLE);
    }
}
