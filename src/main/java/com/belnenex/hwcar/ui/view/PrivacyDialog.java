package com.belnenex.hwcar.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnenex.hwcar.R;

/**
 * Message dialog with a title and a yes and a no button. Type 1 shows the yes button only.
 */
public class PrivacyDialog extends Dialog {

    public interface OnClickListener {
        void onClick();
    }

    private final String message;
    private final int type;
    private String title;
    private String yesText;
    private String noText;
    private OnClickListener yesListener;
    private OnClickListener noListener;

    public PrivacyDialog(Context context, String message) {
        this(context, message, 0);
    }

    public PrivacyDialog(Context context, String message, int type) {
        super(context, R.style.PrivacyDialog);
        this.message = message;
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYesOnclickListener(String text, OnClickListener listener) {
        yesText = text;
        yesListener = listener;
    }

    public void setNoOnclickListener(String text, OnClickListener listener) {
        noText = text;
        noListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy_popup);
        setCancelable(false);
        TextView tvTitle = findViewById(R.id.tv_dialog_privacy_title);
        if (title != null) {
            tvTitle.setText(title);
        }
        ((TextView) findViewById(R.id.tv_dialog_privacy_msg)).setText(message);
        Button yes = findViewById(R.id.diglog_privacy_yes);
        Button no = findViewById(R.id.dialog_privacy_no);
        if (yesText != null) {
            yes.setText(yesText);
        }
        if (noText != null) {
            no.setText(noText);
        }
        yes.setOnClickListener(v -> {
            if (yesListener != null) {
                yesListener.onClick();
            }
        });
        no.setOnClickListener(v -> {
            if (noListener != null) {
                noListener.onClick();
            }
        });
        no.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
    }
}
