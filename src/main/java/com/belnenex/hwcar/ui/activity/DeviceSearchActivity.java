/*
 * Lets the user find a device and connect to it, either from a DevicesViewModel list or through
 * Wi-Fi P2P peers. The view model's LiveData drives the screen: device lists refresh the adapter,
 * and a password request opens a dialog. A connection result either saves the device and closes
 * the screen or shows a failure toast. P2P traffic goes through EventBus: the screen posts search
 * and click events and receives peer state, peer lists and connected peers. A connected peer
 * becomes a Device for the same connect path. A six-second timer decides when an empty list stops
 * showing the radar view.
 */
package com.belnenex.hwcar.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.api.bean.Device;
import com.belnenex.hwcar.CustomApplication;
import com.belnenex.hwcar.R;
import com.belnenex.hwcar.adapter.DeviceAdapter;
import com.belnenex.hwcar.adapter.OnItemClickListener;
import com.belnenex.hwcar.adapter.OnMoreDeviceClickListener;
import com.belnenex.hwcar.adapter.WifiP2pDeviceAdapter;
import com.belnenex.hwcar.p2p.PeerConnectedEvent;
import com.belnenex.hwcar.p2p.PeerEnableEvent;
import com.belnenex.hwcar.p2p.PeerOnClickEvent;
import com.belnenex.hwcar.p2p.PeersUpdateEvent;
import com.belnenex.hwcar.tool.BelneNexUtil;
import com.belnenex.hwcar.tool.EventCollections;
import com.belnenex.hwcar.tool.UpperCaseTransform;
import com.belnenex.hwcar.viewmodel.DevicesViewModel;
import com.belnenex.lib.NetWorkUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceSearchActivity extends BaseActivity implements OnItemClickListener, View.OnClickListener, OnMoreDeviceClickListener {
    private final String TAG = DeviceSearchActivity.class.getSimpleName();
    private DevicesViewModel devicesViewModel;
    private TextView tvTitle;
    private ImageButton btnBack;
    private RelativeLayout rlEmpty;
    private RelativeLayout rlDeviceList;
    private RecyclerView rcvDevices;
    private RecyclerView rcvP2pDevices;
    private DeviceAdapter deviceAdapter;
    private WifiP2pDeviceAdapter wifiP2pDeviceAdapter;
    private TextView tvSearchTips;
    private AlertDialog password_dialog;
    /**
     * False until the timer message arrives; while it is false, an empty device list keeps the
     * radar view showing.
     */
    private boolean wifiSearchFinished = false;
    private final int MSG_WIFI_SEARCH_OVER = 0;
    /**
     * Delay in milliseconds before the search counts as finished: 6000 means six seconds after
     * initData posts the message.
     */
    private final long TIME_WIFI_SEARCH_OUT = 6000L;

    /**
     * Runs on the main thread, so it can touch views directly. After the timeout it shows the list
     * area even if the list is empty, unless the P2P list has taken over the screen.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WIFI_SEARCH_OVER) {
                wifiSearchFinished = true;
                if (rcvP2pDevices.getVisibility() != View.VISIBLE) {
                    rlDeviceList.setVisibility(View.VISIBLE);
                    rlEmpty.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private String p2pDeviceName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate has already run initData, so the observers and the timer start
        // before the EventBus registration below, and events posted before then are not received.
        super.onCreate(savedInstanceState);
        //注册EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so that the bus keeps no reference to a destroyed
        // screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContent() {
        return R.layout.activity_searching_device;
    }

    @Override
    protected void findView() {
        tvTitle = findViewById(R.id.tv_toolbar_title);
        btnBack = findViewById(R.id.btn_toolbar_back);
        rlEmpty = findViewById(R.id.rl_device_search_radar);
        rlDeviceList = findViewById(R.id.rl_device_search_list);
        rcvDevices = findViewById(R.id.rcv_devices);
        rcvP2pDevices = findViewById(R.id.rcv_wifip2p_devices);
        tvSearchTips = findViewById(R.id.tv_device_search_tips);
    }

    @Override
    protected void initData() {
        deviceAdapter = new DeviceAdapter();
        deviceAdapter.setOnItemClickListener(this);
        deviceAdapter.setMoreDeviceClickListener(this);

        wifiP2pDeviceAdapter = new WifiP2pDeviceAdapter();
        wifiP2pDeviceAdapter.setOnItemClickListener(this);

        devicesViewModel = new ViewModelProvider(this).get(DevicesViewModel.class);
        // init must come before the observers and the loadDevices call below, which read the view
        // model's data.
        devicesViewModel.init(this);
        // 设备列表
        devicesViewModel.getDevices().observe(this, devices -> {
            notifyUpdate(devices);
        });

        // 刷新设备列表
        devicesViewModel.loadDevices(this);
        // 设备连接成功
        devicesViewModel.getConnectSuccess().observe(this, connected -> {
            // On success, the password dialog (if one was shown) is closed, then the device is
            // remembered, greeted and the screen finished. A failure only shows a toast and leaves
            // the search open.
            if (connected) {
                if (password_dialog != null) {
                    password_dialog.dismiss();
                }
                devicesViewModel.rememberDevice(this);
                devicesViewModel.sayHello();

                finish();
            } else {
                CustomApplication.toast(R.string.connect_fail_tip);
            }
        });

        // 连接输入密码
        devicesViewModel.getShouldCheckPsw().observe(DeviceSearchActivity.this, res -> {
            // Only a true value opens the dialog; false is ignored.
            if (res) {
                Log.d(TAG, "should check password...");
                showInputDialog();
            }
        });

        // Starts the search timeout; when it fires, the handler sets wifiSearchFinished.
        mHandler.sendEmptyMessageDelayed(MSG_WIFI_SEARCH_OVER,TIME_WIFI_SEARCH_OUT);
    }

    @Override
    protected void initView() {
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.device_search_activity_title);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        findViewById(R.id.btn_toolbar_more).setOnClickListener(this);

        // deviceAdapter
        rcvDevices.setLayoutManager(new LinearLayoutManager(this));
        rcvDevices.setAdapter(deviceAdapter);
        // WifiP2pAdapter
        rcvP2pDevices.setLayoutManager(new LinearLayoutManager(this));
        rcvP2pDevices.setAdapter(wifiP2pDeviceAdapter);

    }

    /**
     * Example: an empty list two seconds in shows the radar and hides the list; the same empty
     * list after the timeout shows the list area. Once the P2P list is visible, both areas are
     * left as they are, but the adapter still receives the new devices.
     */
    private void notifyUpdate(List<Device> devices) {
        if(rcvP2pDevices.getVisibility() != View.VISIBLE) {
            rlDeviceList.setVisibility(devices.isEmpty() && !wifiSearchFinished ? View.INVISIBLE : View.VISIBLE);
            rlEmpty.setVisibility(devices.isEmpty() && !wifiSearchFinished ? View.VISIBLE : View.INVISIBLE);
        }
        deviceAdapter.setDevices(devices);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, int position) {
        Log.d(TAG, "onItemClick.....");
        // The host heartbeat is stopped before any connection attempt, from either list.
        BelneNexUtil.stopHostHeartBeat();
        // The adapter type tells which list was tapped. A P2P tap is not connected here; its
        // position is posted as a PeerOnClickEvent for a bus subscriber to handle.
        if (adapter instanceof DeviceAdapter) {
            Device device = deviceAdapter.getItem(position);
            devicesViewModel.connectDevice(device);
        } else if (adapter instanceof WifiP2pDeviceAdapter) {
            // wifi-p2p连接
            EventBus.getDefault().post(new PeerOnClickEvent(position));
        }
    }

    @Override
    public void onClick(View v) {
        // The base onClick does nothing, so only the two toolbar buttons below act.
        super.onClick(v);
        if (v.getId() == R.id.btn_toolbar_back) {
            finish();
        } else if (v.getId() == R.id.btn_toolbar_more) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }


    /**
     * 点击更多设备
     */
    @Override
    public void onMoreDeviceClicked() {
        // The P2P search event is posted before the Wi-Fi check, so it is sent even when Wi-Fi is
        // off; in that case the user is only warned.
        EventBus.getDefault().post(new EventCollections(EventCollections.EVENT_START_SEARCH_P2P));


        tvSearchTips.setVisibility(View.GONE);
        rcvDevices.setVisibility(View.GONE);
        // Making the P2P list visible also stops the timer and notifyUpdate from switching the
        // radar and list areas, since both check its visibility.
        rcvP2pDevices.setVisibility(View.VISIBLE);
        // 判断WIFI是否已经打开
        if(!NetWorkUtil.isWifiEnabled(this)) {
            CustomApplication.toast(R.string.p2p_need_wifi);
        }
    }

    /**
     * 创建输入密码对话框
     */
    private void showInputDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            String deviceName = devicesViewModel.getDeviceName();
            builder.setTitle(String.format(getString(R.string.main_input_pwd), deviceName));
            View view = View.inflate(this, R.layout.dialog_input, null);
            builder.setView(view);
            // Back and outside taps can't close the dialog; only Cancel or a successful connection
            // close it.
            builder.setCancelable(false);
            // OK gets a null listener here and a real one after show(), because AlertDialog
            // buttons exist only once the dialog is shown. A listener set on the button itself
            // keeps the dialog open on an empty or wrong password; the connect-success observer
            // closes it.
            password_dialog = builder.setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            if (!isFinishing() && password_dialog != null) {
                password_dialog.show();
            }

            //确定按钮
            EditText editText = view.findViewById(R.id.et_dialog_input);
            editText.setTransformationMethod(new UpperCaseTransform());
            password_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Input is trimmed and upper-cased before auth, so " ab12 " is sent as "AB12". An
                // empty result only shows a toast, and the dialog stays open.
                String psw = editText.getText().toString().trim().toUpperCase();
                if (!TextUtils.isEmpty(psw)) {
                    devicesViewModel.authPsw(psw);
                } else {
                    CustomApplication.toast(R.string.input_empty);
                }
            });

            editText.requestFocus();

            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done action goes through the same OK listener and gets the
                    // same check; returning true consumes the action.
                    password_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            // Any exception while building or wiring the dialog is printed rather than crashing
            // the screen.
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onPeerEnable(PeerEnableEvent event) {
        // The Wi-Fi warning appears only while the P2P list is on screen; otherwise peer state
        // changes are ignored.
        if(rcvP2pDevices.getVisibility() == View.VISIBLE) {
            if(!event.isEnabled()) {
                CustomApplication.toast(R.string.p2p_need_wifi);
            }
        }
    }
    @Subscribe
    public void onPeerConnected(PeerConnectedEvent event) {
        // A connected peer becomes a Device built from its name and rx address, with the other
        // fields fixed. It goes through connectDevice like a list tap, so the same observers
        // handle the password and the result.
        Device device = new Device(event.getDeviceName(), event.getRxAddress(), "8121",
                "25123", "sn=0x0000", "02000000000000");
        devicesViewModel.connectDevice(device);
    }
    @Subscribe
    public void onPeersAvailable(PeersUpdateEvent event) {
        // The event's list is passed to the adapter unchanged; a null list is passed as null too.
        if(event.getP2pDevices() != null) {
            wifiP2pDeviceAdapter.setP2pDevices(event.getP2pDevices());
        } else {
            wifiP2pDeviceAdapter.setP2pDevices(null);
        }
    }
}
