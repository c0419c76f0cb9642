/*
 * Main screen that shows whether a receiver device is connected and starts its remote-control,
 * mirroring, settings and phone-to-receiver casting screens, with MainViewModel LiveData driving
 * what is shown. onCreate registers the screen-capture result launcher and then either shows the
 * privacy dialog or runs initData and initView; accepting the dialog runs the same two steps.
 * initData starts services, observes connection, password and cast LiveData, and handles any NFC
 * payload. initView connects the last device and wires the popup and volume listeners. The stored
 * "privacy_key" flag also gates onResume and onNewIntent. Permission-gated methods run only
 * through the generated MainActivityPermissionsDispatcher.
 */
package com.belnenex.hwcar.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.belnenex.api.bean.Device;
import com.belnenex.hwcar.CustomApplication;
import com.belnenex.hwcar.R;
import com.belnenex.hwcar.nfc.NdefMessageParser;
import com.belnenex.hwcar.nfc.ParsedNdefRecord;
import com.belnenex.hwcar.remoteapp.AppManager;
import com.belnenex.hwcar.service.WifiP2PSearchService;
import com.belnenex.hwcar.tool.CompatibleUtil;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.tool.UpperCaseTransform;
import com.belnenex.hwcar.ui.view.PrivacyDialog;
import com.belnenex.hwcar.viewmodel.MainViewModel;
import com.belnenex.lib.NetWorkUtil;
import com.belnenex.mirror.MirrorDisplayManager;
import com.belnenex.mirror.MirrorScreenCaptureService;
import com.belnenex.update.BelneNexUpdate;
import com.lukelorusso.verticalseekbar.VerticalSeekBar;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup vgMain;
    private TextView tvTitle;
    private ViewGroup vgMirrorControl;
    private MediaProjectionManager mMediaProjectionManager;
    private RelativeLayout rlAddDevices;
    private TextView tvDeviceEntry;
    private TextView tvRemoteNotConnected;
    private TextView tvMirrorNotConnected;
    private TextView tvCastNotConnected;
    private Button btnRemote;
    private Button btnTvMirror;
    /**
     * Local toggle for the mirror-control panel; it starts false, so the first press on the stop
     * or title view shows the panel and hides the main container, and the next press reverses
     * that.
     */
    private boolean mirrorControlShown;
    private Button btnCast;
    private Button btnStopCast;
    private VerticalSeekBar verticalSeekBar;

    private ConstraintLayout cslPopupDevices;
    private TextView tvConnectedRX;
    private Button btnDisconnect;
    private TextView tvAlternativeRx;
    private TextView tvMenuSearch;
    /**
     * Set by showDeviceMenu to the first remembered device that has a non-empty IP other than the
     * current one; null means the alternative item is hidden and clicking it does nothing.
     */
    private Device alterDevice;
    /**
     * Kept so that a successful connection can dismiss the open password dialog.
     */
    private AlertDialog password_dialog;

    private MainViewModel mViewModel;
    private final String TAG = "carMain";
    /**
     * Holds the latest value from both connection observers and decides whether the device entry
     * opens the popup menu or the search screen.
     */
    private boolean isRxConnected = false;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long keyDownTime = 0;

    /**
     * Assigned in startScreenMirror and read by the capture-result callback on the non-Q path, so
     * it must be set before the launcher returns.
     */
    private MirrorDisplayManager androidMirrorDisplayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findView();

        // Scoped to this activity, so the same MainViewModel instance survives configuration
        // changes.
        mViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // registerForActivityResult must run before the activity is started, which is why the
        // launcher is created here rather than when casting begins.
        startMediaProjection =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = new Intent(getApplicationContext(), MirrorScreenCaptureService.class);
                        // On Q or ChromeOS, the raw result code and data go to
                        // MirrorScreenCaptureService as extras, and the service is started in the
                        // foreground to build the projection itself; otherwise the projection is
                        // built here, handed to the mirror display singleton, and the service is
                        // started normally.
                        if(CompatibleUtil.isAndroidQ() || CompatibleUtil.isChromeOS()) {
                                intent.putExtra("code", result.getResultCode());
                                intent.putExtra("data", result.getData());
                            startForegroundService(intent);
                        }
                        else{
                            MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(result.getResultCode(), result.getData());
                            androidMirrorDisplayManager.setMediaProjection(mediaProjection);
                            startService(intent);
                        }
                    }
                });



        // Until consent is stored nothing is initialised; the dialog's agree button performs
        // initData and initView itself.
        if (!SpUtil.getBoolean(this, "privacy_key", false)) {
            showPrivacyDialog();
        } else {
            Log.d("miao","privacy already agreed...");
            initData();
            initView();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("miao", "onNewIntent....");
        // Before consent nothing is set up, so a tag then is not handled, as in onResume.
        if (SpUtil.getBoolean(this, "privacy_key", false)) {
            checkNFCData(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * 获取投屏状态，无连接则显示连不上的引导
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Before consent the view model was never initialised, so the refresh and line-display
        // steps are skipped.
        if(!SpUtil.getBoolean(this,"privacy_key",false))
            return;

        // While a cast is running, the cast observer owns visibility; otherwise the current link
        // state is re-read, and null counts as not connected through Boolean.TRUE.equals.
        if (!Boolean.TRUE.equals(mViewModel.getCastStarted(this).getValue())) {
            boolean isConnected = Boolean.TRUE.equals(mViewModel.getRxConnected(this).getValue());
            Log.d("miao","main onResume isConnected="+isConnected);
            updateConnectView(isConnected);
        }
        // Runs on every resume: the USB check happens once, but the resume broadcast is sent each
        // time.
        initLineDisplay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the Wi-Fi enable request retries the NFC connection only if Wi-Fi is now
        // on; other request codes are ignored.
        if (requestCode == mViewModel.REQ_ENABLE_WIFI && NetWorkUtil.isWifiEnabled(this)) {
            mViewModel.connectNFCDevice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null or false cast state counts as no cast, so an active cast keeps the device link
        // after this screen is destroyed; cast-state listening stops and AppManager data is
        // cleared either way.
        if (mViewModel.getCastStarted(this).getValue() == null || !mViewModel.getCastStarted(this).getValue())
            mViewModel.disconnect();
        mViewModel.stopListenCastState();

        AppManager.getSingleton().setData(null);

    }

    private void findView() {
        vgMain = findViewById(R.id.csl_main_container);
        tvTitle = findViewById(R.id.tv_toolbar_title);
        findViewById(R.id.btn_toolbar_more).setOnClickListener(this);
        vgMirrorControl = findViewById(R.id.vg_main_mirroring);
        rlAddDevices = findViewById(R.id.rl_main_add_device);
        tvDeviceEntry = findViewById(R.id.tv_main_device_entry);
        tvRemoteNotConnected = findViewById(R.id.tv_main_remote_warning);
        tvMirrorNotConnected = findViewById(R.id.tv_main_mirror_car2phone_warning);
        tvCastNotConnected = findViewById(R.id.tv_main_mirror_phone2car_warning);
        btnRemote = findViewById(R.id.btn_main_remote_entry);
        btnTvMirror = findViewById(R.id.btn_main_mirror_car2phone_entry);
        btnCast = findViewById(R.id.btn_main_mirror_phone2car_entry);
        btnStopCast = findViewById(R.id.btn_main_stop_cast);
        rlAddDevices.setOnClickListener(this);
        tvDeviceEntry.setOnClickListener(this);
        btnRemote.setOnClickListener(this);
        btnTvMirror.setOnClickListener(this);
        btnCast.setOnClickListener(this);
        btnStopCast.setOnClickListener(this);
        verticalSeekBar = findViewById(R.id.sb_cast_volume);

        cslPopupDevices = findViewById(R.id.vg_main_pop_device_menu);
        tvConnectedRX = cslPopupDevices.findViewById(R.id.tv_menu_connected_rx);
        btnDisconnect = cslPopupDevices.findViewById(R.id.btn_menu_disconnect);
        tvAlternativeRx = cslPopupDevices.findViewById(R.id.tv_menu_rx_alternative);
        tvMenuSearch = cslPopupDevices.findViewById(R.id.tv_menu_search_more);
    }

    private void initLineDisplay() {
        // The first run defaults to true, and the flag is written false below whether or not a
        // matching accessory is found, so the scan happens only once per stored preferences.
        boolean firstRun = SpUtil.getBoolean(this, "firstRun", true);
        if (firstRun) {

            boolean isCar = false;
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE); //此处使用的是android.hardware.usb.UsbManager
            UsbAccessory[] accessoryList = manager.getAccessoryList();

            // getAccessoryList returns null when no accessory is attached, leaving isCar false.
            if (accessoryList != null) {
                for (UsbAccessory usbAccessory : accessoryList) {
                    // A device counts as matched only when an accessory URI contains the fixed
                    // marker; the loop stops at the first match.
                    if (usbAccessory.getUri() != null && usbAccessory.getUri().contains("belnenex")) {
                        isCar = true;
                        break;
                    }
                }
            }

            if (isCar) {
                Intent intent = new Intent();
                intent.putExtra("firstRun", true);
                // The target activity is addressed by class name inside this package and receives
                // firstRun=true.
                intent.setClassName(getPackageName(), "com.belnenex.linedisplay.client.SourceActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }

            SpUtil.putBoolean(this, "firstRun", false);
        }

        Intent intent = new Intent("com.belnenex.linedisplay.ACTION_RESUME");
        // setPackage restricts delivery of the resume broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void initData() {
        // Auto-update is started with 0 and no callback.
        BelneNexUpdate.getDefault().autoUpdate(this, 0, null);

        startService(new Intent(this, WifiP2PSearchService.class));

        mViewModel.init(this);

        // Result of an explicit connect attempt: on success it clears the password dialog, stored
        // app data and view state, remembers the device, greets it and opens the host port; on
        // failure it only toasts, leaving the views unchanged though isRxConnected becomes false.
        mViewModel.getConnectSuccess().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                Log.d("miao","getConnectSuccess==>"+isConnected);

                isRxConnected = isConnected;

                if (isConnected) {
                    Log.d(TAG, "isConnected!!!");
                    // A right password ends the password dialog, which OK alone leaves open.
                    if (password_dialog != null) {
                        password_dialog.dismiss();
                    }
                    AppManager.getSingleton().setData(null);
                    mViewModel.rememberDevice(MainActivity.this);
                    mViewModel.sayHello();
                    mViewModel.connectHostPort();
                    updateConnectView(isConnected);

                    // NFC auto-cast happens only for an NFC-started connection when the preference
                    // is on (default true); NFC mode is cleared first so later reconnects do not
                    // cast again, and performClick runs the same path as tapping cast.
                    if (mViewModel.isNFCMode() && SpUtil.getBoolean(getApplicationContext(), "belnenex_enable_nfc_cast", true)) {
                        Log.d("miao","start cast from nfc...");
                        mViewModel.setNFCMode(false);
                        btnCast.performClick();
                    }
                } else {
                    CustomApplication.toast(R.string.connect_fail_tip);
                }
            }
        });

        // Ongoing link state; unlike the connect-result observer, it refreshes the views for both
        // values and shows no toast.
        mViewModel.getRxConnected(this).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                isRxConnected = isConnected;
                Log.d("miao","getRxConnected ==>"+isConnected);



                if(isConnected) {
                    AppManager.getSingleton().setData(null);
                    mViewModel.connectHostPort();
                }


                updateConnectView(isConnected);
            }
        });

        mViewModel.loadDevices(this);

        mViewModel.getShouldCheckPsw().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean shouldCheck) {
                // Only true opens the password dialog; false is ignored.
                if (shouldCheck) {
                    showInputDialog();
                }
            }
        });

        mViewModel.getCastStarted(this).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isStarted) {
                // The mirror-control panel and the main container are always shown opposite to
                // each other.
                vgMirrorControl.setVisibility(isStarted ? View.VISIBLE : View.INVISIBLE);
                vgMain.setVisibility(isStarted ? View.INVISIBLE : View.VISIBLE);
            }
        });

        Intent intent = getIntent();
        // shouldShowRequestPermissionRationale is false when location is granted, was never asked
        // for, or was denied permanently, so only in those cases is the launch intent checked for
        // NFC data here.
        if(!shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION"))
        {
            Log.d("miao","checkNFCDataWithPermissionCheck");
            checkNFCData(intent);
        }

    }

    private void initView() {
        mViewModel.connectLastDevice(this);

        // Volume is sent once when the thumb is released rather than on every drag step; returning
        // null satisfies the Kotlin Unit return type.
        verticalSeekBar.setOnReleaseListener(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer pos) {
                Log.d("miao", "seekbar on release =" + pos);
                mViewModel.setVol(pos);
                return null;
            }
        });

        // Touches on the popup container itself are all consumed so they do not reach the views
        // beneath; lifting or cancelling hides the popup, while its clickable items handle their
        // own taps.
        cslPopupDevices.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cslPopupDevices.setVisibility(View.GONE);
                    break;
            }
            return true;
        });

        btnDisconnect.setOnClickListener(this);
        tvMenuSearch.setOnClickListener(this);
        tvAlternativeRx.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Each branch is an independent id test, and because every view has one id, at most one
        // branch acts per click.
        if (view.getId() == R.id.rl_main_add_device || view.getId() == R.id.tv_main_device_entry) {
            if (isRxConnected) {
                showDeviceMenu();
            } else {
                Intent intent = new Intent(this, DeviceSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.btn_menu_disconnect) {
            mViewModel.disconnect();
            cslPopupDevices.setVisibility(View.GONE);
        }
        if (view.getId() == R.id.tv_menu_rx_alternative) {
            if (alterDevice != null) {
                cslPopupDevices.setVisibility(View.GONE);
                mViewModel.connectDevice(alterDevice);
            }
        }
        if (view.getId() == R.id.tv_menu_search_more) {
            cslPopupDevices.setVisibility(View.GONE);
            Intent intent = new Intent(this, DeviceSearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (view.getId() == R.id.btn_main_remote_entry) {
            Intent intent = new Intent(this, RemoteControlActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (view.getId() == R.id.btn_main_mirror_car2phone_entry) {
            Intent intent = new Intent(this, MirrorNoteActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (view.getId() == R.id.btn_main_mirror_phone2car_entry) {
            // Also reached through performClick when an NFC connection triggers auto-cast.
            startScreenMirrorForNormal();
        }
        // This toggles the mirror-control panel locally through mirrorControlShown, independent
        // of the cast-state LiveData, after broadcasting a mirror pause.
        if (view.getId() == R.id.tv_toolbar_title || view.getId() == R.id.btn_main_stop_cast) {
            Intent sendIntent = new Intent("com.belnenex.mirror.pausemirror");
            sendBroadcast(sendIntent);
            mirrorControlShown = !mirrorControlShown;
            vgMirrorControl.setVisibility(mirrorControlShown ? View.VISIBLE : View.INVISIBLE);
            vgMain.setVisibility(mirrorControlShown ? View.INVISIBLE : View.VISIBLE);
        }
        if (view.getId() == R.id.btn_toolbar_more) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed here, so the default back handling never runs.
            OnKeyBackAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void OnKeyBackAction() {
        // Two presses within 2000 ms exit: a press at 10000 ms toasts, a press at 11500 ms (1500 ≤
        // 2000) finishes, while a press at 13000 ms would toast again and reset the time.
        if (System.currentTimeMillis() - keyDownTime>2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.outapp), Toast.LENGTH_SHORT).show();
            keyDownTime = System.currentTimeMillis();
        }else {
            finish();
        }
    }

    private void updateConnectView(boolean isConnected) {
        // Observers can fire while the activity is closing, so the view updates are skipped then.
        if(isFinishing()){
            return;
        }

        tvRemoteNotConnected.setVisibility(isConnected ? View.INVISIBLE : View.VISIBLE);
        tvMirrorNotConnected.setVisibility(isConnected ? View.INVISIBLE : View.VISIBLE);
        tvCastNotConnected.setVisibility(isConnected ? View.INVISIBLE : View.VISIBLE);

        btnRemote.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
        btnTvMirror.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
        btnCast.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);


        if (isConnected) {
            // The name comes from the "deviceName" preference with an empty default and is shown
            // both on the entry and in the popup; the popup text is left as it is when
            // disconnected.
            String deviceName = SpUtil.getString(this, "deviceName", "");
            tvDeviceEntry.setText(deviceName);
            tvDeviceEntry.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_device_more, null), null);
            tvConnectedRX.setText(deviceName);
        } else {
            tvDeviceEntry.setText(R.string.main_add_device);
            tvDeviceEntry.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.size_4dp));
            tvDeviceEntry.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_main_add, null), null);
        }
    }

    /**
     * 输入密码
     */
    private void showInputDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            String deviceName = mViewModel.getDeviceName();
            builder.setTitle(String.format(getString(R.string.main_input_pwd), deviceName));

            View dialogView = View.inflate(this, R.layout.dialog_input, null);
            builder.setView(dialogView);
            builder.setCancelable(false);
            // The positive button gets a null listener here and a real one after show(), because
            // getButton only returns it once the dialog is shown, and the replacement listener
            // keeps the dialog open until a connect succeeds.
            password_dialog = builder.setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            if(!isFinishing() && password_dialog != null)
                password_dialog.show();

            EditText editText = dialogView.findViewById(R.id.et_dialog_input);
            // The transform only changes how the text is displayed; the submitted value is
            // upper-cased and trimmed separately, so typing "ab12 " sends "AB12".
            editText.setTransformationMethod(new UpperCaseTransform());
            password_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String pwd = editText.getText().toString().trim().toUpperCase();
                // An input that is empty after trimming only toasts, and the dialog stays open for
                // another try.
                if (TextUtils.isEmpty(pwd)) {
                    CustomApplication.toast(R.string.input_empty);
                    return;
                }

                mViewModel.authPsw(pwd);
            });

            // 设置文本编辑器键盘弹起，让焦点处出现在文字的最后
            editText.requestFocus();
            // The keyboard's Done action runs the same OK handler, so both routes validate in the
            // same way.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    password_dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });

        } catch (Exception e) {
            // Any failure while building or showing the dialog is only printed.
            e.printStackTrace();
        }
    }

    private void showDeviceMenu() {
        cslPopupDevices.setVisibility(View.VISIBLE);

        // An alternative is offered only when more than one device is remembered.
        if (mViewModel.getDevices().getValue() != null && mViewModel.getDevices().getValue().size() > 1) {//记住的设备多于1台才有备选
            Device curDevice = mViewModel.getConnectDevice();
            List<Device> devices = mViewModel.getDevices().getValue();
            alterDevice = null;
            for (Device device : devices) {
                // With remembered devices A (IP 1), B (empty IP) and C (IP 2) and A connected, B
                // is skipped and C is chosen.
                if (!TextUtils.isEmpty(device.getIpAddress()) && !TextUtils.equals(device.getIpAddress(), curDevice.getIpAddress())) {
                    alterDevice = device;
                    break;
                }
            }

            if (alterDevice != null) {
                tvAlternativeRx.setVisibility(View.VISIBLE);
                tvAlternativeRx.setText(alterDevice.getName());
            } else {
                tvAlternativeRx.setVisibility(View.GONE);
            }
        } else {
            alterDevice = null;
            tvAlternativeRx.setVisibility(View.GONE);
        }
    }

    private void startScreenMirrorForNormal() {
        // Android T and later check through startScreenMirror, Q to S through
        // startScreenMirrorAboveQ, and both go through the dispatcher; older versions call
        // startScreenMirror directly without any check.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
            if(CompatibleUtil.isAndroidT())
                MainActivityPermissionsDispatcher.startScreenMirrorWithPermissionCheck(this);
            else
                MainActivityPermissionsDispatcher.startScreenMirrorAboveQWithPermissionCheck(this);
        } else {
            startScreenMirror();
        }
    }


    @NeedsPermission({Manifest.permission.FOREGROUND_SERVICE})
    public void startScreenMirrorAboveQ() {
        Log.d("miao","startScreenMirrorAboveQ");
        startScreenMirror();
    }


    @NeedsPermission({Manifest.permission.FOREGROUND_SERVICE})
    public void startScreenMirror() {
        try {
            Log.d("miao","startScreenMirror...");
            // Both fields are set before launching because the result callback's non-Q branch
            // reads them; any exception is only logged.
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            androidMirrorDisplayManager = MirrorDisplayManager.getInstance();
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startMediaProjection.launch(captureIntent);
        } catch (Exception e) {
            Log.d("miao", "start screen mirror error,msg=" + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated function
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void checkNFCData(Intent intent) {
        // A missing NDEF extra means the intent carried no tag, and nothing happens.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }

            // Only the first message is parsed, and of it only the first record's text is used.
            List<ParsedNdefRecord> list = NdefMessageParser.parse(msgs[0]);
            if (list.size() > 0) {
                String data = list.get(0).getViewText();
                Log.d(TAG, "parse nfc data=" + data);
                // The location permission is checked through the dispatcher before the text
                // reaches processNFCData.
                MainActivityPermissionsDispatcher.processNFCDataWithPermissionCheck(this, data);
            }
        }
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION})
    public void processNFCData(String data) {
        // Runs only once fine location is granted, and then hands the raw tag text to the view
        // model.
        mViewModel.checkNfcData(data);
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION})
    public void showLocationRational() {
        showPermissionDialog();
    }

    private void showPrivacyDialog() {
        PrivacyDialog dialog = new PrivacyDialog(this, getString(R.string.tv_privacy_agreement));
        // Accepting stores the flag and performs the same initData and initView steps as a
        // consented onCreate, so later launches skip this dialog.
        dialog.setYesOnclickListener(getString(R.string.tv_nfc_agree), () -> {
            SpUtil.putBoolean(MainActivity.this, "privacy_key", true);
            dialog.dismiss();
            initData();
            initView();
        });
        dialog.setNoOnclickListener(getString(R.string.tv_nfc_not_use), () -> {
            // Declining closes the screen without storing anything, so the dialog appears again on
            // the next launch.
            finish();
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showPermissionDialog(){
        PrivacyDialog dialog = new PrivacyDialog(this,
                getString(R.string.location_permission_desc),
                1);
        dialog.setTitle(getString(R.string.permission_instruction));
        // The screen is set up already; OK only goes on to the location request the rationale
        // explains.
        dialog.setYesOnclickListener(getString(android.R.string.ok), () -> {
            SpUtil.putBoolean(MainActivity.this, "privacy_key", true);
            dialog.dismiss();
            // The generated proceed call continues the pending location request, which leads on to
            // processNFCData if granted.
            MainActivityPermissionsDispatcher.proceedProcessNFCDataPermissionRequest(MainActivity.this);
        });

        dialog.show();
    }
    /**
     * Created in onCreate and launched by startScreenMirror with the system screen-capture intent.
     */
    ActivityResultLauncher<Intent> startMediaProjection;
}
