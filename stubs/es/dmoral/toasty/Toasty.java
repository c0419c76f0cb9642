// Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves.
// Only the members the app calls: Config.allowQueue/apply and custom(...).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class Toasty {

    private static boolean allowQueue = true;
    private static Toast lastToast;

    private Toasty() {
    }

    /**
     * A toast showing text in textColor on a rounded background of tintColor, with the icon on
     * its left when withIcon is set. Without shouldTint the background stays dark grey.
     */
    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor,
                               int textColor, int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = new Toast(context) {
            @Override
            public void show() {
                if (!allowQueue && lastToast != null) {
                    lastToast.cancel();
                }
                lastToast = this;
                super.show();
            }
        };
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding);
        background.setColor(shouldTint ? tintColor : Color.DKGRAY);
        layout.setBackground(background);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(textColor);
        if (withIcon && icon != null) {
            text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            text.setCompoundDrawablePadding(padding / 2);
        }
        layout.addView(text);
        toast.setView(layout);
        toast.setDuration(duration);
        return toast;
    }

    public static class Config {
        private static final Config INSTANCE = new Config();
        private boolean allowQueue = true;

        private Config() {
        }

        public static Config getInstance() {
            // One shared Config is returned here, so settings carry over between calls; the
            // library returns a new Config on each call.
            return INSTANCE;
        }

        /** With false, a new toast cancels the one still showing instead of waiting behind it. */
        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
            Toasty.allowQueue = allowQueue;
        }
    }
}
