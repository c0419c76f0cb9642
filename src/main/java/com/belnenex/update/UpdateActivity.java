/*
 * Shows an available app update from a ServerInfo passed in the launching intent. When the user
 * asks, it downloads the update through BelneNexUpdate, then either opens the APK for install or
 * returns the file to the caller. onCreate binds the views, reads the intent extras and fills the
 * version text. The update button starts the download, and its callbacks drive the progress panel
 * and the final step. On Android O and later, if the app may not yet install packages, the
 * downloaded path is stored in the ServerInfo and the unknown-sources settings screen is opened;
 * whichever result handler fires then reads that path back, tries to open the APK and finishes.
 */
package com.belnenex.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup vgInfo, vgProgress;
    private TextView tvVersionInfo, tvUpdateInfo, tvProgress;
    private ProgressBar pbProgress;
    private Button btnUpdate, btnCancel, btnBackground;

    private BelneNexUpdate mBelneNexUpdate;
    private ServerInfo mServerInfo;
    /**
     * True by default when the extra is absent; a finished download is then opened for install,
     * otherwise its file URI is returned to the caller with RESULT_OK.
     */
    private boolean mAutoOpen;

    /**
     * Registered in a field initializer because AndroidX needs launchers registered before the
     * activity starts. It handles the return from the unknown-sources settings screen opened by
     * onSuccess; the result code is only logged, opening the file saved with setDstFile is tried
     * whatever the user chose, and then the activity finishes.
     */
    private ActivityResultLauncher<Intent> launchPkgPermissionActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Utils.LOG_D("activity ret=" + result.getResultCode());
                String dstFile = mServerInfo.getDstFile();
                if (!TextUtils.isEmpty(dstFile)) {
                    boolean success = Utils.openApk(getApplicationContext(), new File(dstFile));
                    if (!success) {
                        Utils.toast(getApplicationContext(), R.string.update_open_file_failed);
                    }
                }
                finish();
            });

    /**
     * If the permission is granted the saved APK is opened and the activity finishes; otherwise
     * the settings screen is started with the request-code API, so onActivityResult handles its
     * return.
     */
    private ActivityResultLauncher<String> pkgPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean granted) {
            if (granted) {
                String dstFile = mServerInfo.getDstFile();
                if (!TextUtils.isEmpty(dstFile)) {
                    boolean success = Utils.openApk(getApplicationContext(), new File(dstFile));
                    if (!success) {
                        Utils.toast(getApplicationContext(), R.string.update_open_file_failed);
                    }
                }
                finish();
            } else {
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                startActivityForResult(intent, Constants.REQUEST_MANAGE_UNKNOWN_APP_SOURCES);
                Utils.LOG_I("requestUnknownSources, " + packageUri);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views must be bound and mServerInfo loaded before initView fills the text
        // and wires the listeners.
        setContentView(getContent());
        findView();
        initData();
        initView();
    }

    private int getContent() {
        return R.layout.activity_update;
    }

    private void findView() {
        vgInfo = findViewById(R.id.vg_update_info);
        vgProgress = findViewById(R.id.vg_update_progress);

        tvVersionInfo = findViewById(R.id.tv_update_version_info);
        tvUpdateInfo = findViewById(R.id.tv_update_info);

        tvProgress = findViewById(R.id.tv_update_progress);
        pbProgress = findViewById(R.id.pb_update_progress);

        btnUpdate = findViewById(R.id.btn_update_ok);
        btnCancel = findViewById(R.id.btn_update_cancel);
        btnBackground = findViewById(R.id.btn_update_background);
    }

    private void initData() {
        mBelneNexUpdate = BelneNexUpdate.getDefault();

        // The caller must supply a ServerInfo under "server_info", since this method and initView
        // read from it directly.
        mServerInfo = getIntent().getParcelableExtra("server_info");
        mAutoOpen = getIntent().getBooleanExtra("download_auto_open", true);
        Utils.LOG_I("onCreate, " + this + ", " + mServerInfo + ", autoOpen = " + mAutoOpen);

        String title = getIntent().getStringExtra("update_title");
        // An empty or absent "update_title" extra falls back to the app name from the server info.
        setTitle(TextUtils.isEmpty(title) ? mServerInfo.getAppName() : title);

        // A tap outside a dialog-style window no longer finishes the activity, so only the buttons
        // close it.
        setFinishOnTouchOutside(false);
        Utils.printDisplay(this);
    }

    private void initView() {
        btnUpdate.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnBackground.setOnClickListener(this);

        tvVersionInfo.setText(getString(R.string.update_version_info,
                mServerInfo.getVersionName(), mServerInfo.getPackageSize(), mServerInfo.getUpdateTime()));
        tvUpdateInfo.setText(getString(R.string.update_info, mServerInfo.getUpdateInfo()));

        // A forced update leaves no cancel button.
        if (mServerInfo.isForceUpdate()) {
            btnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.LOG_I("onStart, " + this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.LOG_I("onStop, " + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.LOG_I("onDestroy, " + this);
    }

    /**
     * Only REQUEST_MANAGE_UNKNOWN_APP_SOURCES is handled; like the launchers, it tries to open the
     * saved APK whatever the result code and then finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String dstFile = mServerInfo.getDstFile();
        Log.d("belnenex", "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode + ", file = " + dstFile);
        switch (requestCode) {
            case Constants.REQUEST_MANAGE_UNKNOWN_APP_SOURCES:
                if (!TextUtils.isEmpty(dstFile)) {
                    boolean success = Utils.openApk(getApplicationContext(), new File(dstFile));
                    if (!success) {
                        Utils.toast(getApplicationContext(), R.string.update_open_file_failed);
                    }
                }
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update_ok) {
            downloadFile();

        } else if (id == R.id.btn_update_cancel) {
            setResult(RESULT_CANCELED);
            finish();

        } else if (id == R.id.btn_update_background) {
            // Sends the whole task back without finishing, so the download and its callbacks carry
            // on.
            moveTaskToBack(true);
        }
    }

    private void downloadFile() {
        // Swaps to the progress panel before any callback arrives; with total 0 the percent is
        // 0/0, a float NaN that the int cast turns into 0.
        showProgress(0, 0);
        mBelneNexUpdate.downloadFile(this, mServerInfo, new ProgressCallback() {
            @Override
            public void onProgress(int current, int total) {
                showProgress(current, total);
            }

            @Override
            public void onSuccess(File file) {
                Utils.LOG_I("downloadSuccess, file = " + file);
                if (mAutoOpen) {
                    // From Android O, installs need the per-app unknown-sources grant; the path is
                    // saved first so the launcher callback can find the file after settings
                    // returns.
                    if (Utils.isAndroidO() && !getPackageManager().canRequestPackageInstalls()) {
                        mServerInfo.setDstFile(file.getAbsolutePath());
                        Uri packageUri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        launchPkgPermissionActivity.launch(intent);
                    } else {
                        boolean success = Utils.openApk(getApplicationContext(), file);
                        if (!success) {
                            Utils.toast(getApplicationContext(), R.string.update_open_file_failed);
                        }
                    }
                } else {
                    // Without auto-open the caller receives the file as a file URI in the result
                    // data.
                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(file));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onError(UpdateException e) {
                // A download failure shows its message in a toast and ends like a cancel.
                Utils.toast(getApplicationContext(), R.string.update_download_file_failed, e.getErrorMessage());
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showProgress(int current, int total) {
        // isShown stays false while the panel is GONE, so the swap runs on the first call only and
        // later calls just refresh the numbers.
        if (!vgProgress.isShown()) {
            vgInfo.setVisibility(View.GONE);
            vgProgress.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnBackground.setVisibility(View.VISIBLE);
        }

        String progress = Utils.formatString("%s / %s",
                Formatter.formatFileSize(this, current), Formatter.formatFileSize(this, total));
        tvProgress.setText(progress);
        // Float math avoids int overflow of current times 100; for example, 512000 of 1024000
        // bytes gives 50.
        int percent = (int) (100.0f * current / total);
        pbProgress.setProgress(percent);
    }
}
