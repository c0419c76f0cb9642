/*
 * Shows a draggable floating button in an overlay window and broadcasts a toggle intent when it is
 * tapped. One instance is shared through getInstance. initialize must run first to supply the
 * context, window manager and screen size, and addButton then builds the view and layout params
 * once and attaches them. Touches feed a GestureDetector: a tap sends the broadcast, a scroll
 * moves the window, and lifting the finger snaps the button to the left or right edge.
 * setCastStatus swaps the icon between two drawables.
 */
package com.belnenex.mirror;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnenex.api.utils.DisplayUtils;
import com.belnenex.lib.R;

class FloatWinController{

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mButtonParams;
    private Context mContext;
    /**
     * Sent as the ButtonId extra of the click broadcast.
     */
    private final int BUTTON_TOGGLE_ID = 2;
    private final String INTENT_BUTTONID_TAG= "ButtonId";
    private ViewGroup vgButton;
    private ImageView ivButton;
    private boolean isCasting;
    private GestureDetector mGestureDetector;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Created eagerly, but its fields stay unset until initialize runs. addButton and the gesture
     * callbacks read mContext and mWindowManager, so initialize must come first.
     */
    private static final FloatWinController ourInstance = new FloatWinController();

    static FloatWinController getInstance(){
        return ourInstance;
    }

    private FloatWinController(){
    }

    public void initialize(Context context){
        this.mContext = context;
        this.mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mScreenHeight = DisplayUtils.getScreenHeight(context);
        mScreenWidth = DisplayUtils.getScreenWidth(context);
        Log.d("FloatWin", "FloatWinController h="+mScreenHeight + ",w="+ mScreenWidth);
    }

    private void initButtonParam(){
        // Built only once. Later calls keep the existing params, including any position left by a
        // drag.
        if (mButtonParams != null) {
            return;
        }
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                buttonClick();
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // e1.getX and getY are where the finger first touched inside the button, so
                // subtracting them from the current raw screen point gives the button's new
                // top-left corner. Example: a touch at 10,12 inside the view with the finger now
                // at 300,500 on screen moves the button to 290,488.
                int newButtonX = (int) (e2.getRawX() - e1.getX());
                int newButtonY = (int) (e2.getRawY() - e1.getY());
                updateButton(newButtonX, newButtonY);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        this.mButtonParams = new WindowManager.LayoutParams();
        // App overlays must use TYPE_APPLICATION_OVERLAY from API 26; older releases use
        // TYPE_SYSTEM_ALERT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mButtonParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            mButtonParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable and not touch modal, so keys and touches outside the button reach the
        // window underneath.
        mButtonParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mButtonParams.format = PixelFormat.TRANSLUCENT;
        mButtonParams.width = mButtonParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.size_44dp);
        // Starts anchored bottom-right, so x and y are offsets from the right and bottom edges.
        mButtonParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
        mButtonParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.size_120dp);
        mButtonParams.x = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp);
    }

    private void initButtonView(){
        if(vgButton != null){
            return;
        }
        vgButton = (ViewGroup) View.inflate(mContext, R.layout.belnenex_float_win_controller, null);
        // Sets the pressed state on DOWN and clears it on UP or CANCEL, snapping to an edge there.
        // Every event then goes to the gesture detector, whose return value decides whether the
        // view consumes it.
        vgButton.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            switch(action){
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    updateButtonActionUp();
                    break;
            }
            return mGestureDetector.onTouchEvent(event);
        });
        ivButton = vgButton.findViewById(R.id.belnenex_iv_float_win);
        updateBtnSrc();
    }

    private boolean isButtonAdded(){
        // getParent is non-null only while the view is attached through the window manager, so
        // this also guards removeView against a detached view.
        return vgButton != null && vgButton.getParent() != null;
    }

    public void addButton(){
        if(isButtonAdded()){
            return;
        }
        initButtonView();
        initButtonParam();
        try{
            // addView can throw, for example without overlay permission. The failure is only
            // logged and the button stays detached.
            mWindowManager.addView(vgButton, mButtonParams);
        }catch (Exception e){
            Log.e("FloatWin", "add view execetion=" + e.getMessage());
        }
    }

    public void removeButton(){
        if(isButtonAdded()){
            mWindowManager.removeView(vgButton);
        }
    }

    private void updateButton(int newx, int newy) {
        if (mButtonParams != null) {
            // Switches to top-left gravity so that x and y become the absolute screen coordinates
            // computed from the drag.
            mButtonParams.gravity = Gravity.LEFT|Gravity.TOP;
            mButtonParams.x = newx;
            mButtonParams.y = newy;
        }
        if (isButtonAdded()) {
            mWindowManager.updateViewLayout(vgButton, mButtonParams);
        }
    }

    // Snaps a dragged button to the nearest horizontal edge
    private void updateButtonActionUp() {
        // Acts only once gravity has left the initial bottom-right, so a tap before any drag
        // leaves the button in place. Right is chosen when x is past half the screen width, or
        // when the button is already snapped right, because x then holds the edge margin rather
        // than a screen position. Example: with width 1080, x 700 snaps top-right and x 300 snaps
        // top-left, and in both cases x is reset to the 6dp margin.
        if (mButtonParams != null && mButtonParams.gravity != (Gravity.BOTTOM | Gravity.RIGHT)) {
            boolean isRightside = mButtonParams.x > mScreenWidth / 2 || (mButtonParams.gravity == (Gravity.TOP | Gravity.RIGHT)) ;
            mButtonParams.gravity = isRightside ? Gravity.TOP | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT;
            mButtonParams.x = mContext.getResources().getDimensionPixelSize(R.dimen.size_6dp);
        }
        if (isButtonAdded()) {
            mWindowManager.updateViewLayout(vgButton, mButtonParams);
        }
    }

    private void buttonClick() {
        // The toggle is only broadcast; this class never changes isCasting itself, and callers
        // report the state back through setCastStatus.
        Intent intent = new Intent("com.belnenex.mirror.ButtonClick");
        intent.putExtra(INTENT_BUTTONID_TAG, BUTTON_TOGGLE_ID);
        mContext.sendBroadcast(intent);
    }

    public void setCastStatus(boolean isCasting) {
        this.isCasting = isCasting;
        // Before the view is built, only the flag is stored. updateBtnSrc reads it when
        // initButtonView first builds the view.
        if(ivButton == null){
            return;
        }
        updateBtnSrc();
    }

    /**
     * Callers guarantee that ivButton is set: initButtonView calls this right after findViewById,
     * and setCastStatus calls it after a null check.
     */
    private void updateBtnSrc(){
        if(isCasting){
            ivButton.setBackgroundResource(R.drawable.ic_mirror_off);
        }else{
            ivButton.setBackgroundResource(R.drawable.ic_mirror_on);
        }
    }
}
