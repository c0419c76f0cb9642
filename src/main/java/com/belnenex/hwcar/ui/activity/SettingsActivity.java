/*
 * Shows the app settings: two switches backed by SpUtil preferences, the stored device name, and
 * entries that open the About and name-editing screens. initData loads each switch from its key,
 * and the listeners set in initView write every toggle straight back to the same key. The name is
 * read again on each onResume, so an edit made in EditNameActivity shows on return. An update
 * check can colour the about marker red.
 */
package com.belnenex.hwcar.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.belnenex.hwcar.R;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.update.Callback;
import com.belnenex.update.BelneNexUpdate;
import com.belnenex.update.ServerInfo;
import com.belnenex.update.UpdateException;

public class SettingsActivity extends BaseActivity {
    private TextView tvMyName, tvAboutPoint;
    private Switch swNFC, swVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findView() {
        // The "more" button is hidden here because on the remote control screen it opens this same
        // settings screen.
        findViewById(R.id.btn_toolbar_more).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_toolbar_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_toolbar_back).setOnClickListener(this);
        findViewById(R.id.rl_settings_device_name).setOnClickListener(this);
        findViewById(R.id.rl_settings_about).setOnClickListener(this);
        findViewById(R.id.btn_settings_about).setOnClickListener(this);
        tvMyName = findViewById(R.id.tv_settings_my_name);
        swNFC = findViewById(R.id.switch_settings_nfc);
        swVibrate = findViewById(R.id.switch_settings_remote_vibration);
        tvAboutPoint = findViewById(R.id.tv_about_point);
    }

    @Override
    protected void initData() {
        // These defaults must match the ones used where the keys are read. RemoteControlActivity
        // also defaults "belnenex_enable_vibrate" to true.
        swNFC.setChecked(SpUtil.getBoolean(this, "belnenex_enable_nfc_cast", true));
        swVibrate.setChecked(SpUtil.getBoolean(this, "belnenex_enable_vibrate", true));
    }

    @Override
    protected void initView() {
        // Each toggle is saved at once; RemoteControlActivity reads the vibrate key only in its
        // initData.
        swVibrate.setOnCheckedChangeListener((buttonView, isChecked) -> SpUtil.putBoolean(getApplicationContext(), "belnenex_enable_vibrate", isChecked));
        swNFC.setOnCheckedChangeListener((buttonView, isChecked) -> SpUtil.putBoolean(getApplicationContext(), "belnenex_enable_nfc_cast", isChecked));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to the device model when no name has been saved.
        tvMyName.setText(SpUtil.getString(getApplicationContext(), "belnenex_client_name", Build.MODEL));
    }

    /**
     * Turns the about marker red when the server reports an update; errors are ignored, and
     * nothing here sets the colour back.
     */
    protected void updateColor(){
        BelneNexUpdate.getDefault().checkUpdate(this, new Callback() {
            @Override
            public void onResult(ServerInfo serverInfo) {
                if (serverInfo.isNeedUpdate()){
                    tvAboutPoint.setTextColor(Color.RED);
                }
            }

            @Override
            public void onError(UpdateException e) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Both the about row and its button open AboutActivity.
            case R.id.btn_settings_about:
            case R.id.rl_settings_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btn_toolbar_back:
                finish();
                break;
            case R.id.rl_settings_device_name:
                startActivity(new Intent(this, EditNameActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected int getContent() {
        return R.layout.activity_settings;
    }
}
