/*
 * Builds an about screen with a toolbar, a version label and an update button. Tapping the button
 * first loads BelneNexUpdate's default info and a MAC address, then asks the server whether an
 * update is needed. A positive answer opens a confirmation dialog whose OK starts the automatic
 * update. Any error from the check is shown to the user as the app already being up to date.
 */
package com.belnenex.hwcar.ui.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.hwcar.R;
import com.belnenex.update.Callback;
import com.belnenex.update.BelneNexUpdate;
import com.belnenex.update.ServerInfo;
import com.belnenex.update.UpdateException;

/**
 * Shows the app version and lets the user check for an update through BelneNexUpdate.
 */
public class AboutActivity extends AppCompatActivity {
    /**
     * Update trigger; it is set in onCreate and gets its click listener from onClick(), which must
     * run after the view is found.
     */
    private Button tvAboutUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.btn_toolbar_more).setVisibility(View.INVISIBLE);
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.about_titile);
        tvTitle.setTextColor(Color.WHITE);

        TextView tv_version = findViewById(R.id.tv_version);
        // The version value is passed through the cur_version format string, so the label shows
        // whatever text that resource puts around it.
        tv_version.setText(String.format(getString(R.string.cur_version), "v1.1.315"));
        //左上角的返回图标
        findViewById(R.id.btn_toolbar_back).setVisibility(View.VISIBLE);
        // The back arrow only closes this screen and returns nothing to the caller.
        findViewById(R.id.btn_toolbar_back).setOnClickListener(v -> finish());
        tvAboutUpdate = findViewById(R.id.tv_about_update);
        onClick();
    }

    private void onClick() {
        tvAboutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //1.默认调式信息
                try {
                    // If default info can't be loaded, the exception is only printed, and the
                    // update check below still runs with whatever state the updater already holds.
                    BelneNexUpdate.getDefault().defaultInfo(getApplicationContext())
                            .setMacAddress("8852EB30B653");
                } catch (UpdateException e) {
                    e.printStackTrace();
                }
                //2.检测版本号
                BelneNexUpdate.getDefault().checkUpdate(AboutActivity.this, new Callback() {
                    @Override
                    public void onResult(ServerInfo info) {
                        Log.d("loggg", "版本号：" + info);
                        // The dialog appears only when the server reports that an update is
                        // needed; otherwise the tap ends silently with no message.
                        if (info.isNeedUpdate()) {
                            AlertDialog alertDialog = new AlertDialog.Builder(AboutActivity.this)
                                    .setTitle("版本更新")
                                    .setMessage("发现新版本！请及时更新")
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Passes no callback, so this screen gets no result
                                            // from the update itself. Period 0: the check just made
                                            // stored its time, which a one-day period would refuse.
                                            BelneNexUpdate.getDefault().autoUpdate(AboutActivity.this, 0, null);
                                        }
                                    })
                                    .setNegativeButton(getString(android.R.string.cancel), null)
                                    .create();
                            alertDialog.show();
                        }
                    }

                    @Override
                    public void onError(UpdateException e) {
                        // Every error from the check is shown as the already-newest message,
                        // whatever its cause.
                        Toast.makeText(AboutActivity.this, getString(R.string.about_update_already_newest), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }
}
