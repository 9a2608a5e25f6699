/*
 * Draws a green rectangle with four white corner handles that one finger can move by its middle or
 * resize by its corners, inside a RelativeLayout parent. On a press, the view's current bounds,
 * the raw touch point and the touched region are stored. Each move turns the finger's raw movement
 * since the last event into changes of those bounds, clamps them to the display size and a
 * 200-pixel minimum side, then writes them back as width, height and margins. The getCut methods
 * report the inner rectangle that the drawn border outlines.
 */
package com.lanrivel.gimbal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DragScaleView extends View implements View.OnTouchListener {
    /**
     * Raw screen position of the finger at the last down or move event; each move measures its
     * offset from here and then overwrites it.
     */
    protected int downX;
    protected int downY;
    /**
     * Display size in pixels, read once at construction and used as the right and bottom limit for
     * the bounds.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Left and top limits for the bounds; nothing changes them, so the effective limit on each
     * side is handleSize.
     */
    private int minLeft = 0;
    private int minTop = 0;
    /**
     * Working copy of the view's edges in parent coordinates, loaded on each press and edited by
     * the move and adjust methods before being written into the layout params.
     */
    private int viewLeft;
    private int viewRight;
    private int viewTop;
    private int viewBottom;

    /**
     * Region code chosen at the press by getTouchRegion; it is 0 after release, which matches no
     * move case.
     */
    private int touchRegion;
    /**
     * Handle diameter in pixels: at density 3.0 it is (int)(3.0 * 20 + 0.5) = 60. Field
     * initializers run after the View constructor, so getContext is available here.
     */
    private int handleSize = dpToPx(20);
    protected Paint paint = new Paint();

    public DragScaleView(Context context) {
        super(context);
        setOnTouchListener(this);
        initScreenSize();
    }

    public DragScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        initScreenSize();
    }

    public DragScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        initScreenSize();
    }

    protected void initScreenSize() {
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Border and handle centres sit half a handle in from each edge, so a circle of radius
        // offsetSize centred there just touches the two view edges of its corner.
        int offsetSize = handleSize / 2;
        //绘制边框
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(offsetSize, offsetSize, getWidth() - offsetSize, getHeight() - offsetSize, paint);

        //绘制4个角的手柄
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(offsetSize, offsetSize, offsetSize, paint);//左上角
        canvas.drawCircle(getWidth() - offsetSize, offsetSize, offsetSize, paint);//右上角
        canvas.drawCircle(offsetSize, getHeight() - offsetSize, offsetSize, paint);//左下角
        canvas.drawCircle(getWidth() - offsetSize, getHeight() - offsetSize, offsetSize, paint);//右下角
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        handleTouch(v, event);
        invalidate();
        // Returning false lets the event continue to the view's own onTouchEvent.
        return false;
    }

    protected void handleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Bounds are captured at the press so each move edits them from where the view
                // actually was.
                this.viewLeft = v.getLeft();
                this.viewRight = v.getRight();
                this.viewTop = v.getTop();
                this.viewBottom = v.getBottom();
                this.downY = (int) event.getRawY();
                this.downX = (int) event.getRawX();
                // getX and getY are relative to this view, which is what getTouchRegion compares
                // against handleSize.
                this.touchRegion = getTouchRegion(v, (int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                this.touchRegion = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                //手指相对上一次位置的偏移量
                int offsetX = (int) event.getRawX() - this.downX;
                int offsetY = (int) event.getRawY() - this.downY;

                // Raw coordinates are used because the view moves with the finger, which would
                // shift view-relative ones. Edge codes 21 to 24 and the reset value 0 have no case
                // here, so such drags leave the bounds unchanged.
                switch (this.touchRegion) {
                    case 17: //左上角
                        adjustLeft(offsetX);
                        adjustTop(offsetY);
                        break;
                    case 18: //右上角
                        adjustRight(offsetX);
                        adjustTop(offsetY);
                        break;
                    case 19: //左下角
                        adjustLeft(offsetX);
                        adjustBottom(offsetY);
                        break;
                    case 20: //右下角
                        adjustRight(offsetX);
                        adjustBottom(offsetY);
                        break;
                    case 25: //中间
                        moveView(v, offsetX, offsetY);
                        break;
                }

                // Resetting the reference point after each move keeps the next offset relative to
                // this event, not to the press.
                this.downX = (int) event.getRawX();
                this.downY = (int) event.getRawY();

                //更新子view视图
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // The cast requires a RelativeLayout parent; the margins place the view at the new
                // left and top within it.
                layoutParams.width = viewRight - viewLeft;
                layoutParams.height = viewBottom - viewTop;
                layoutParams.leftMargin = viewLeft;
                layoutParams.topMargin = viewTop;
                setLayoutParams(layoutParams);
                break;
        }
    }

    /**
     * Shifts all four edges by the same offset, then pushes the view back inside the limits while
     * keeping its current width or height. Example with handleSize 60 and width 300: left 70 moved
     * by -30 gives 40, below 60, so left becomes 60 and right 360.
     */
    private void moveView(View v, int offsetX, int offsetY) {
        viewLeft += offsetX;
        viewRight += offsetX;
        viewTop += offsetY;
        viewBottom += offsetY;
        //越界判定
        if (viewLeft < minLeft + handleSize) {
            viewLeft = minLeft + handleSize;
            viewRight = viewLeft + v.getWidth();
        }

        if (viewRight > screenWidth - handleSize) {
            viewRight = screenWidth - handleSize;
            viewLeft = viewRight - v.getWidth();
        }

        if (this.viewTop < this.minTop + this.handleSize) {
            this.viewTop = this.minTop + this.handleSize;
            this.viewBottom = this.viewTop + v.getHeight();
        }
        if (this.viewBottom > (this.screenHeight - this.handleSize)) {
            this.viewBottom = this.screenHeight - this.handleSize;
            this.viewTop = this.viewBottom - v.getHeight();
        }
    }

    /**
     * Moves only the top edge, clamps it to handleSize from the top, then enforces a 200-pixel
     * minimum height; that check runs last, so it wins over the clamp. Example: bottom 500 and a
     * top dragged to 350 leave 150, so top becomes 300.
     */
    private void adjustTop(int offsetY) {
        viewTop += offsetY;
        if (viewTop < minTop + handleSize) {
            viewTop = minTop + handleSize;
        }
        if (viewBottom - viewTop < 200) {
            viewTop = viewBottom - 200;
        }
    }

    /**
     * Bottom-edge counterpart of adjustTop: clamped to screenHeight minus handleSize, then pushed
     * back to at least 200 pixels below the top.
     */
    private void adjustBottom(int offsetY) {
        viewBottom += offsetY;
        if (viewBottom > screenHeight - handleSize) {
            viewBottom = screenHeight - handleSize;
        }
        if (viewBottom - viewTop < 200) {
            viewBottom = viewTop + 200;
        }
    }

    /**
     * The right edge stays within screenWidth minus handleSize, then is moved to at least 200
     * pixels right of the left edge.
     */
    private void adjustRight(int offsetX) {
        viewRight += offsetX;
        if (viewRight > screenWidth - handleSize) {
            viewRight = screenWidth - handleSize;
        }
        if (viewRight - viewLeft < 200) {
            viewRight = viewLeft + 200;
        }
    }

    /**
     * The left edge is kept at least handleSize from zero, then moved left if needed so the width
     * is at least 200.
     */
    private void adjustLeft(int offsetX) {
        viewLeft += offsetX;
        if (viewLeft < minLeft + handleSize) {
            viewLeft = minLeft + handleSize;
        }
        if (viewRight - viewLeft < 200) {
            viewLeft = viewRight - 200;
        }
    }


    /**
     * 判断触摸区域（以x，y来区分，四个角、四条边和中间）
     */
    protected int getTouchRegion(View v, int x, int y) {
        // Only the differences right - left and bottom - top are used, that is the view's width
        // and height, so x and y are compared in view-local terms.
        int left = v.getLeft();
        int right = v.getRight();
        int bottom = v.getBottom();
        int top = v.getTop();

        int ret = 25; //中间
        // Corners are tested before edges, so a point near two edges gets a corner code, and
        // anything else stays 25. Example: width 300, handleSize 60, x 250, y 10 gives y < 60 and
        // 300 - 250 = 50 < 60, so 18.
        if (x < handleSize && y < handleSize) {
            ret = 17; //左上角
        } else if (y < handleSize && right - left - x < handleSize) {
            ret = 18; //右上角
        } else if (x < handleSize && bottom - top - y < handleSize) {
            ret = 19; //左下角
        } else if (right - left - x < handleSize && bottom - top - y < handleSize) {
            ret = 20; //右下角
        } else if (x < handleSize) {
            ret = 22; //左边
        } else if (y < handleSize) {
            ret = 21; //上边
        } else if (right - left - x < handleSize) {
            ret = 24; //右边
        } else if (bottom - top - y < handleSize) {
            ret = 23; //下边
        }
        return ret;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dpToPx(float dpValue) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (scale * dpValue + 0.5F);
    }

    public int getCutLeft() {
        // Inner rectangle matching the drawn border: edges moved in by half a handle and size
        // reduced by a whole handle, so with handleSize 60 and left 100 the cut left is 130.
        return getLeft() + handleSize / 2;
    }

    public int getCutTop() {
        return getTop() + handleSize / 2;
    }

    public int getCutWidth() {
        return getWidth() - handleSize;
    }

    public int getCutHeight() {
        return getHeight() - handleSize;
    }
}
