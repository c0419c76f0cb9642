/*
 * Lets the user drag a TextView inside a ConstraintLayout parent by rewriting its left and top
 * margins, and reports a quick tap through a CallBack. Down records the raw pointer position and
 * the view's current left and top. Each move adds the pointer's offset to that start and clamps
 * the result into the parent. Release decides between tap and drag.
 */
package com.belnenex.hwcar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class DragImageView extends TextView{

    private CallBack mCallBack;

    public void setOnClickImage(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public DragImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragImageView(Context context) {
        super(context);
    }
    //屏幕实际移动位置
    private int mDownX;
    private int mDownY;

    //应布局放的位置
    private int mLastX;
    private int mLastY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //获取此View爸爸的布局参数
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getRawX();
                mDownY = (int) event.getRawY();
                mLastX = getLeft();
                mLastY = getTop();
                break;
            case MotionEvent.ACTION_MOVE:   //移动时
                // Example: left was 100 and the pointer went down at raw x 500; at raw x 560 the
                // new left margin is 100 + 560 - 500 = 160. Raw screen coordinates are used
                // because the view itself moves under the finger.
                int curX = mLastX + (int) event.getRawX() - mDownX;
                int curY = mLastY + (int) event.getRawY() - mDownY;

                if (curX < 0) {
                    curX = 0;
                }
                if (curY < 0) {
                    curY = 0;
                }

                ConstraintLayout parent = (ConstraintLayout) getParent();
                // Keeps the whole view inside the parent, so a margin can not exceed the parent
                // size minus the view size.
                curX = curX > (parent.getWidth() - getWidth()) ? (parent.getWidth() - getWidth()) : curX;
                curY = curY > (parent.getHeight() - getHeight()) ? (parent.getHeight() - getHeight()) : curY;

                //设置到View中
                params.leftMargin = curX;
                params.topMargin = curY;

                break;
            case MotionEvent.ACTION_UP://抬起响应Click事件；
                long clickDur = event.getEventTime() - event.getDownTime();
                // Any release within 200 ms of the down counts as a tap, however far the pointer
                // moved.
                if (clickDur < 200) {
                    doWork(mCallBack);
                }
                //判断所在布局的位置
                if (params.leftMargin - mLastX == 0 && params.topMargin - mLastY == 0) {
                    return true;
                }

                break;
            default:
                break;
        }

        //重新设置位置
        setLayoutParams(params);

        return true;
    }

    //暴露的接口
    public void doWork(CallBack back) {
        if (back != null) {
            back.show();
        }
    }

    public interface CallBack {
        void show();
    }

}
