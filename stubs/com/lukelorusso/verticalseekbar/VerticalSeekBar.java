// Stand-in for the VerticalSeekBar library (com.lukelorusso.verticalseekbar), which no registry
// here serves. A vertical slider: the bar fills from the bottom up to the thumb; the release
// listener gets the value when the finger lifts.
package com.lukelorusso.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class VerticalSeekBar extends View {

    /** The receiver's volume range, 0 to 30. */
    private static final int MAX_VALUE = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private Function1<Integer, Unit> onReleaseListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        // The layout's attributes are not read here, while the library styles the bar from them.
        super(context, attrs);
    }

    public void setOnReleaseListener(Function1<Integer, Unit> listener) {
        onReleaseListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 1);
        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        progress = Math.max(0, Math.min(MAX_VALUE, Math.round(fromBottom * MAX_VALUE / height)));
        invalidate();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onReleaseListener != null) {
            onReleaseListener.invoke(progress);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, bottom - (bottom - top) * progress / MAX_VALUE, right, bottom, paint);
    }
}
