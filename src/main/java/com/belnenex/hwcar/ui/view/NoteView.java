/*
 * A freehand pen that keeps one Path for the current stroke. onDraw draws that path on screen, and
 * touch handling also draws it into an off-screen bitmap canvas sized in onSizeChanged. Down
 * starts a new path, each move adds a smoothed quadratic segment, and up finishes the stroke and
 * schedules clear. On each down the pen style held in color and size is pushed to the event API,
 * and first-pointer events are forwarded with the current view size.
 */
package com.belnenex.hwcar.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IEvent;

/**
 * Freehand drawing view. Each touch is also sent through the BelneNex event API with the view size.
 * A stroke clears itself about 1.5 s after lifting unless new drawing happens.
 */
public class NoteView extends View {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mPaint;
    private float mX, mY;
    private IEvent mEventManager;
    /**
     * size and color are the pen style reported to the event API. setPenColor and setPenSize
     * update them, while setColor, setAlpha and setLine change only the paint.
     */
    private int size = 4;
    private int color = Color.RED;

    public NoteView(Context context) {
        super(context);
        init(context);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(size);
        mEventManager = BelneNexAPI.init(context).event();
        mPaint.setColor(color);

        mPath = new Path();

    }

    public void setColor(int color) {
        mPaint.setColor(color);

    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);

    }

    public void setLine(int width) {
        mPaint.setStrokeWidth(width);

    }

    /**
     * These are the dimensions reset and clear use when they recreate the bitmap; onSizeChanged
     * does not update them.
     */
    private int width = 1;
    private int height = 1;

    /**
     * Replaces the bitmap and its canvas with a fresh transparent one and empties the path. The
     * old bitmap is recycled first if it is still live.
     */
    public void reset() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath.reset();
        invalidate();
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero dimension would make Bitmap.createBitmap throw, so the bitmap is rebuilt only for
        // a real size.
        if (w == 0 || h == 0)
            return;

            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);


    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx > 0 || dy > 0) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {
        mPath.lineTo(x, y);
        mCanvas.drawPath(mPath, mPaint);
        invalidate();


        mX = 0;
        mY = 0;
    }

    private long lastTime;
    private boolean isPainting;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mEventManager.setNoteStyle(color, size);
        }

        // Only events whose action index is 0 are forwarded, so a secondary pointer going down or
        // up is not sent.
        if (event.getActionIndex() == 0) {
            mEventManager.sendNoteEvent(event, getWidth(), getHeight());
        }
        float x = event.getX();
        float y = event.getY();
        // getAction keeps the pointer index bits, so pointer-down and pointer-up actions for extra
        // fingers match no case and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isPainting = true;
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                if (dx > 0 || dy > 0) {
                    // Smoothing uses the previous point as the control point and the midpoint to
                    // the new point as the end. Example: moving from (10,10) to (20,30) adds a
                    // curve controlled by (10,10) that ends at (15,20).
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX = x;
                    mY = y;
                    if (mCanvas != null)
                        mCanvas.drawPath(mPath, mPaint);
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                mPath.lineTo(x, y);
                if (mCanvas != null)
                    mCanvas.drawPath(mPath, mPaint);
                invalidate();

                lastTime = System.currentTimeMillis();
                isPainting = false;
                // This delayed check reads lastTime and isPainting. A new down sets isPainting,
                // and a later up moves lastTime forward, so an older pending check finds less than
                // 1000 ms elapsed and leaves the clearing to the newest one.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!isPainting) {
                            if (System.currentTimeMillis() - lastTime > 1000) {
                                clear();
                            }
                        }
                    }
                }, 1500);

            }
            break;

        }
        return true;
    }

    private boolean isEraser = false;


    public void setEraser(boolean b) {
        this.isEraser = b;
        if (isEraser) {
            // The CLEAR transfer mode erases the pixels under the stroke instead of painting them,
            // at a fixed 30 px width. Turning eraser off restores the width from the size field.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setStrokeWidth(30);
        } else {
            mPaint.setXfermode(null);
            mPaint.setStrokeWidth(size);
        }
    }

    public void setPenColor(int newColor) {
        this.color = newColor;
        mPaint.setColor(newColor);
    }

    public void setPenSize(int newSize) {
        this.size = newSize;
        mPaint.setStrokeWidth(newSize);
    }

    public void clear() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            // The new bitmap takes its size from the width and height fields, and the existing
            // canvas is pointed at it rather than recreated.
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
        }
        if (mPath != null) {
            mPath.reset();
            mPath.addCircle(0, 0, 0, Path.Direction.CCW);
        }
        invalidate();
    }
}
