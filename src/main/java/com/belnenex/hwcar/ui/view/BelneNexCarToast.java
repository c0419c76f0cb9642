/*
 * Wraps a platform Toast that shows a custom inflated layout. The constructor builds the message
 * TextView and the Toast once, and later calls reuse them: callers chain setMessage and setGravity
 * on one instance, then call show or cancel.
 */
package com.belnenex.hwcar.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.hwcar.R;

public class BelneNexCarToast {
    private final Toast mToast;
    private final TextView tvMessage;

    public BelneNexCarToast(Context context) {
        // Inflation and the Toast both use the application context rather than the context passed
        // in.
        context = context.getApplicationContext();
        View view = View.inflate(context, R.layout.window_toast, null);
        tvMessage = view.findViewById(R.id.tv_toast_message);
        mToast = new Toast(context);
        mToast.setView(view);
        // The default placement is top-centre, pushed down by the size_4dp dimension; setGravity
        // can replace it later.
        mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, context.getResources().getDimensionPixelSize(R.dimen.size_4dp));
        mToast.setDuration(Toast.LENGTH_LONG);
    }

    public BelneNexCarToast setMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    public BelneNexCarToast setGravity(int gravity, int x, int y) {
        mToast.setGravity(gravity, x, y);
        return this;
    }

    public void show(){
        mToast.show();
    }

    public void cancel(){
        mToast.cancel();
    }
}
