/*
 * An edit field that fades out any text that appears in it and hands that text to an Interceptor
 * before clearing it. Every non-empty text change restarts a 3 s fade to transparent. When the
 * fade ends, the interceptor receives the text, the field is emptied, and a 0.5 s fade back in
 * makes it visible for the next input. Key events seen before the IME are also forwarded to the
 * interceptor.
 */
package com.belnenex.hwcar.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public final class FadingTextView extends AppCompatEditText {
    private final AlphaAnimation animation = new AlphaAnimation(1f, 0f);
    private final AlphaAnimation reverseAnimation = new AlphaAnimation(0f, 1f);
    private Interceptor interceptor;

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    private void initialize() {
        animation.setDuration(3000);
        // Fill-after keeps the view transparent once the fade ends, until the fade-in animation
        // replaces it.
        animation.setFillAfter(true);
        animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (interceptor != null)
                    interceptor.onText(getText());
                // Clearing fires onTextChanged with empty text, which does not restart the fade,
                // so the cycle stops here until new text arrives.
                setText("");
                startShow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        reverseAnimation.setDuration(500);
        reverseAnimation.setFillAfter(true);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The interceptor's boolean result is ignored; the default key handling always runs
        // afterwards.
        if (interceptor != null)
            interceptor.onKeyPreIme(keyCode, event);
        return super.onKeyPreIme(keyCode, event);
    }

    public FadingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public FadingTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FadingTextView(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Each further edit resets the fade, so the 3 s count starts over from the latest change.
        if (!TextUtils.isEmpty(text)) {
            startFading();
        }
    }

    private void startFading() {
        animation.reset();
        startAnimation(animation);
    }

    private void startShow() {
        reverseAnimation.reset();
        startAnimation(reverseAnimation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super is never called, so the field's own touch handling is skipped: a tap does not
        // place the cursor, and the event is left unconsumed.
        return false;
    }

    public interface Interceptor {
        boolean onKeyPreIme(int keyCode, KeyEvent event);

        boolean onText(CharSequence text);
    }
}
