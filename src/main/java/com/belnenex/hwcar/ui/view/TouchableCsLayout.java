/*
 * A ConstraintLayout that treats its own area as a five-zone pad (top, bottom, left, right and
 * centre) and reports touches to a ButtonClickListener as zone indices. Each event is first
 * classified by its position. Down fixes the starting zone, and sliding into a different edge zone
 * reports a click at once. Release reports a long press or a quick click, depending on the time
 * since down.
 */
package com.belnenex.hwcar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class TouchableCsLayout extends ConstraintLayout {
    public static final int INDEX_NORMAL = 0;
    public static final int INDEX_TOP = 1;
    public static final int INDEX_BOTTOM = 2;
    public static final int INDEX_LEFT = 3;
    public static final int INDEX_RIGHT = 4;
    public static final int INDEX_CENTER = 5;
    private int mIndex = INDEX_NORMAL;
    private long time;
    private Long downTime;
    /**
     * Set when a slide has already reported the zone, so the release does not report it again.
     */
    private boolean slideClicked;

    public TouchableCsLayout(@NonNull Context context) {
        super(context);
    }

    public TouchableCsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableCsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Until the first measure replaces them, these defaults describe a 312 px square with 58 px
     * buttons.
     */
    private int W = 312, H = 312, BTNSIZE = 58;
    private final float MARGIN_FACTOR = 1.33f;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        W = getMeasuredWidth();
        H = getMeasuredHeight();
        // The button size scales with width at the 58:312 ratio; for example, a width of 624 gives
        // 116.
        BTNSIZE = W * 58 / 312;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float downX = event.getX();
        float downY = event.getY();
        int currentIndex;

        // Zones are tested in the order top, bottom, left, right, so where two overlap the earlier
        // one wins; any other position is centre.
        if (isTop(downX, downY)) {
            currentIndex = INDEX_TOP;
        } else if (isBottom(downX, downY)) {
            currentIndex = INDEX_BOTTOM;
        } else if (isLeft(downX, downY)) {
            currentIndex = INDEX_LEFT;
        } else if (isRight(downX, downY)) {
            currentIndex = INDEX_RIGHT;
        } else {
            currentIndex = INDEX_CENTER;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mIndex = currentIndex;
                downTime = event.getDownTime();
                slideClicked = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Sliding back into the centre never changes the zone or reports anything; only
                // entering a new edge zone does.
                if ((mIndex != currentIndex) && (currentIndex != INDEX_CENTER)) {
                    mIndex = currentIndex;
                    slideClicked = true;
                    mButtonClickListener.onButtonClick(mIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                time = event.getEventTime();
                // Over 1500 ms is a long press and under 300 ms is a click, unless a slide has
                // reported it already. Presses in between report nothing.
                if (time - downTime > 1500) {
                    mButtonClickListener.onButtonLongClick(mIndex);
                } else if (time - downTime < 300 && !slideClicked) {
                    // A quick centre press does report a click, with index INDEX_CENTER.
                    if (mButtonClickListener!=null&&mIndex!=INDEX_NORMAL)
                        mButtonClickListener.onButtonClick(mIndex);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel resets the zone to INDEX_NORMAL only when the cancelling position lies in
                // a different zone from the current one.
                if (mIndex != currentIndex) {
                    mIndex = INDEX_NORMAL;
                }
                break;
            }
        }
        return true;
    }

    private boolean isTop(float downX, float downY) {
        // Example with the defaults: the top zone is y below 58 * 1.33 = 77.14, with x from (312 -
        // 58) / 2 = 127 to (312 + 58) / 2 = 185; the x bounds use integer division.
        return downY < BTNSIZE * MARGIN_FACTOR && (downX >= (W - BTNSIZE) / 2 && downX <= (W + BTNSIZE) / 2);
    }

    private boolean isBottom(float downX, float downY) {
        // Mirrors the top test, measured up from the bottom edge by the same margin.
        return downY > H - BTNSIZE * MARGIN_FACTOR && (downX >= (W - BTNSIZE) / 2 && downX <= (W + BTNSIZE) / 2);
    }

    private boolean isLeft(float downX, float downY) {
        return downX < BTNSIZE * MARGIN_FACTOR && (downY >= (H - BTNSIZE) / 2 && downY <= (H + BTNSIZE) / 2);
    }

    private boolean isRight(float downX, float downY) {
        return downX > W - BTNSIZE * MARGIN_FACTOR && (downY >= (H - BTNSIZE) / 2 && downY <= (H + BTNSIZE) / 2);
    }

    private ButtonClickListener mButtonClickListener;

    public void setButtonClickListener(ButtonClickListener listener) {
        this.mButtonClickListener = listener;
    }

    /**
     * index is the INDEX_ constant of the zone the gesture was in when the listener was called.
     */
    public interface ButtonClickListener {
        void onButtonClick(int index);

        void onButtonLongClick(int index);
    }
}
