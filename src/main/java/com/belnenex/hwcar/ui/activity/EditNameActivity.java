/*
 * Screen for the client name. The saved value, or the device model when none is saved, fills a
 * focused text field. The keyboard's Done action writes it back unless the field is empty.
 */
package com.belnenex.hwcar.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.hwcar.CustomApplication;
import com.belnenex.hwcar.R;
import com.belnenex.hwcar.tool.SpUtil;

/**
 * Edits the client name stored under "belnenex_client_name". Build.MODEL is shown when none has been
 * saved.
 */
public class EditNameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        findViewById(R.id.btn_toolbar_more).setVisibility(View.INVISIBLE);
        ImageButton btnBack = findViewById(R.id.btn_toolbar_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(v -> finish());
        //标题 编辑名字
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText(R.string.settings_edit_name_title);
        tvTitle.setVisibility(View.VISIBLE);

        //编辑名字输入框
        EditText etEditName = findViewById(R.id.et_edit_name);
        String name = SpUtil.getString(getApplicationContext(), "belnenex_client_name", Build.MODEL);
        etEditName.setText(name);
        // Puts the cursor after the last character, for example after the seventh character of a
        // seven-letter name.
        etEditName.setSelection(name.length());
        etEditName.requestFocus();
        etEditName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE){
                // Length is checked without trimming, so a name made only of spaces passes and is
                // saved.
                if (etEditName.getText().toString().length() < 1){
                    CustomApplication.toast(R.string.name_is_null_warning);
                }else {
                    String newName=etEditName.getText().toString();
                    // The name is saved only on Done; leaving by the back arrow keeps the old
                    // stored name even if the field was changed.
                    SpUtil.putString(getApplicationContext(), "belnenex_client_name",newName);

                }
            }

            // Returning false lets the system's default Done handling still run after the save or
            // the warning.
            return false;
        });


    }

}
