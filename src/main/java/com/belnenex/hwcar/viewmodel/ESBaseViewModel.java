/*
 * Shared connection logic: connects to a device by IP, checks whether it needs a password, and
 * reports the outcome through the shouldCheckPsw and connectSuccess LiveData flags. init must run
 * first. It creates the device and screen managers, the Wi-Fi manager and a single-thread executor
 * that runs the blocking device calls one after another. NFC input takes its own path:
 * checkNfcData parses the tag text into an NFCInfo, and connectNFCDevice chooses how to reach the
 * server. A failed NFC connect gets one retry after joining the tag's Wi-Fi network.
 * rememberDevice saves a connection to preferences, and connectLastDevice restores it.
 */
package com.belnenex.hwcar.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.IScreen;
import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectApCallback;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.hwcar.BuildConfig;
import com.belnenex.hwcar.nfc.NFCInfo;
import com.belnenex.hwcar.tool.CompatibleUtil;
import com.belnenex.hwcar.tool.BelneNexUtil;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.tool.StringUtil;
import com.belnenex.hwcar.tool.WifiConnectHelper;
import com.belnenex.lib.NetWorkUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ESBaseViewModel extends ViewModel {
    private final String TAG = "belnenexBase";
    /**
     * Raw tag text; it is cleared when parsing fails.
     */
    private String nfcData;
    private Device alterDevice;
    private Device connectDevice;
    private String deviceName = "";
    /**
     * isNFCMode marks a connection started from a tag. nfcRetry allows one Wi-Fi retry and is
     * cleared on the first connect error.
     */
    private boolean isNFCMode;
    private boolean nfcRetry;
    /**
     * Request code sent with the Wi-Fi settings intent, so the Activity can recognise the result.
     */
    public final int REQ_ENABLE_WIFI = 5000;
    private WifiManager mWifiManager;
    private Context mContext;
    protected ExecutorService mExecutorService;
    protected IDevice mDeviceManager;
    /**
     * Both flags are created by their getters, and the connection callbacks post to them. The
     * getters must therefore be called before any connection work finishes.
     */
    protected MutableLiveData<Boolean> shouldCheckPsw;
    protected MutableLiveData<Boolean> connectSuccess;
    private NFCInfo mNfcInfo;
    private IScreen screenManager;

    /**
     * Only the first call creates the managers and the executor. Later calls just replace the
     * stored context, which connectNFCDevice may cast to Activity.
     */
    public void init(Context context) {
        mContext = context;
        if (mDeviceManager == null) {
            mDeviceManager = BelneNexAPI.init(context).device();
            screenManager = BelneNexAPI.init(context).screen();
            mExecutorService = Executors.newSingleThreadExecutor();
            mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * Stores the chosen device and its name, then runs the connect on the executor. On success it
     * moves on to the password check. On failure it either ends with connectSuccess false or, once
     * in NFC mode, joins the tag's network and tries again.
     */
    public void connectDevice(Device device) {
        if (device != null) {
            Log.d(TAG, "onItemClick ." + device.toString());
            // Returns without a result if init never ran or the executor was shut down.
            if (!isExecutorAvailabe()) {
                return;
            }

            connectDevice = device;
            deviceName = connectDevice.getName();
            mExecutorService.execute(() -> {
                mDeviceManager.connectDevice(device.getIpAddress(), Build.MODEL, new ConnectDeviceCallback() {
                    @Override
                    public void onSuccess(Device dev) {
                        checkPswExist(true);
                    }

                    @Override
                    public void onError(BelneNexException e) {
                        Log.d("miao", "connectDevice error = " + e.getMessage());

                        // The retry flag is cleared first, so a second failure falls into the else
                        // branch and ends NFC mode.
                        if (isNFCMode && nfcRetry) {
                            nfcRetry = false;
                            // The phone is already on the tag's network, so joining it again would
                            // not change anything and the failure is reported.
                            if (TextUtils.equals(getSSID(), mNfcInfo.getSsid())) {
                                connectSuccess.postValue(false);
                            } else {
                                connectDeviceAfterOpenWifi();
                            }
                        } else {
                            isNFCMode = false;
                            connectSuccess.postValue(false);
                        }
                    }
                });
            });
        } else {
            Log.d(TAG, "onItemClick but item is null");
        }
    }

    /**
     * Joins the Wi-Fi network named on the tag, then calls connectDevice again with the tag's
     * server IP. nfcRetry is already false at that point, so this second attempt cannot retry
     * again. The SDK's connectAP is used when CompatibleUtil.isAndroidQ() is true, and
     * WifiConnectHelper otherwise.
     */
    private void connectDeviceAfterOpenWifi() {
        // Without an SSID there is no network to join.
        if (TextUtils.isEmpty(mNfcInfo.getSsid())) {
            connectSuccess.postValue(false);
            return;
        }

        if (CompatibleUtil.isAndroidQ()) {
            mDeviceManager.connectAP(mNfcInfo.getSsid(), mNfcInfo.getPsw(), new ConnectApCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "android Q connect wifi success~");
                    connectDevice(new Device(mNfcInfo.getServerIP()));
                }

                @Override
                public void onError() {
                    Log.d(TAG, "android Q connect wifi error...");
                    connectSuccess.postValue(false);
                }
            });
        } else {
            WifiConnectHelper wifiHelper = new WifiConnectHelper(mContext);
            wifiHelper.connect(mNfcInfo.getSsid(), mNfcInfo.getPsw(), new WifiConnectHelper.Callback() {
                @Override
                public void onFailure(int what, String s) {
                    Log.d(TAG, " connect wifi error...");
                    connectSuccess.postValue(false);
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, " connect wifi success~");
                    connectDevice(new Device(mNfcInfo.getServerIP()));
                }

                @Override
                public void onIgnored(int what) {

                }
            });
        }
    }

    /**
     * Reconnects to the IP saved by rememberDevice. It does nothing if a device is already
     * connected or no IP was saved. The executor is created here if needed, but mDeviceManager
     * must already exist.
     */
    public void connectLastDevice(Context pContext) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        if (!mDeviceManager.isDeviceConnect()) {
            String deviceIp = SpUtil.getString(pContext, "deviceIp", "");
            // The saved name is loaded even when the IP turns out to be empty and the method
            // returns.
            deviceName = SpUtil.getString(pContext, "deviceName", "");
            if (TextUtils.isEmpty(deviceIp)) {
                return;
            }
            mExecutorService.execute(() -> {
                mDeviceManager.connectDevice(deviceIp, Build.MODEL, new ConnectDeviceCallback() {
                    @Override
                    public void onSuccess(Device device) {
                        checkPswExist(true);
                    }

                    @Override
                    public void onError(BelneNexException e) {
                        connectSuccess.postValue(false);
                    }
                });
            });
        }
    }

    /**
     * Runs on the executor after a successful connect. If the device needs a password,
     * shouldCheckPsw fires so the UI can ask for it; otherwise the connection is reported as done.
     * If the device is no longer connected, nothing is posted.
     */
    private void checkPswExist(boolean suc) {
        if (!isExecutorAvailabe()) {
            return;
        }
        if (!suc) {
            return;
        }
        mExecutorService.execute(() -> {
            if (mDeviceManager.isDeviceConnect()) {
                if (mDeviceManager.checkPassword()) {
                    shouldCheckPsw.postValue(true);
                } else {
                    connectSuccess.postValue(true);
                }
            }
        });
    }

    /**
     * Checks the password the user typed after shouldCheckPsw fired. The result of authPassword is
     * posted directly as connectSuccess.
     */
    public void authPsw(String psw) {
        if (!isExecutorAvailabe()) {
            return;
        }
        mExecutorService.execute(() -> {
            boolean authPsw = mDeviceManager.authPassword(psw);
            if (authPsw) {
                connectSuccess.postValue(true);
            } else {
                connectSuccess.postValue(false);
            }
        });
    }

    /**
     * Opens the host-port link to the current device. On success it starts the heartbeat check and
     * sends the app's version name and code through authHost; on error it stops the heartbeat. It
     * does nothing if there is no current device or no IP.
     */
    public void connectHostPort() {
        if (!isExecutorAvailabe()) {
            return;
        }
        mExecutorService.execute(() -> {
            Device device = mDeviceManager.getCurrentDevice();
            if (device == null || null == device.getIpAddress()) {
                return;
            }

            mDeviceManager.connectHostProt(mDeviceManager.getCurrentDevice().getIpAddress(), new ConnectDeviceCallback() {
                @Override
                public void onSuccess(Device device) {
                    Log.d("miao", "startHostHeartBeatCheck...");
                    BelneNexUtil.startHostHeartBeatCheck(mContext);
                    mDeviceManager.authHost(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
                }

                @Override
                public void onError(BelneNexException e) {
                    BelneNexUtil.stopHostHeartBeat();
                }
            });
        });

    }

    /**
     * Sends the client name stored under belnenex_client_name, falling back to the phone model.
     * init must have run, since the executor is used directly.
     */
    public void sayHello() {
        mExecutorService.execute(() -> {
            mDeviceManager.sayHello(SpUtil.getString(mContext.getApplicationContext(), "belnenex_client_name", Build.MODEL));
        });
    }

    /**
     * Saves the name and IP that connectLastDevice reads back. A device picked through
     * connectDevice takes priority, and the manager's current device supplies the name when the
     * picked one has none, as with the Device(ip) objects built on the NFC path. The TV flag is
     * stored only in that branch.
     */
    public void rememberDevice(Context pContext) {
        String name;
        String ip;
        if (connectDevice != null) {

            name = TextUtils.isEmpty(connectDevice.getName()) ? mDeviceManager.getCurrentDevice().getName()
                    : connectDevice.getName();
            ip = connectDevice.getIpAddress();
            SpUtil.putBoolean(pContext, "belnenex_is_rx_tv", mDeviceManager.isTVDevice());
        } else {
            name = mDeviceManager.getCurrentDevice().getName();
            ip = mDeviceManager.getCurrentDevice().getIpAddress();

        }
        Log.d(TAG, "save devicename=" + name + " , save ip=" + ip);
        SpUtil.putString(pContext, "deviceName", name);
        SpUtil.putString(pContext, "deviceIp", ip);
    }

    /**
     * Stops screen mirroring before dropping the connection to the current device.
     */
    protected void disconnect() {
        if (screenManager != null) {
            screenManager.stopScreenMirror(mContext);
        }
        if (mDeviceManager.getCurrentDevice() != null) {
            mDeviceManager.disconnectDevice(mDeviceManager.getCurrentDevice().getIpAddress());
        }
    }

    /**
     * Entry point for NFC. A parse failure clears all NFC state and reports failure. Success turns
     * on NFC mode with one retry allowed and starts the connect.
     */
    public void checkNfcData(String data) {
        nfcData = data;
        Log.d(TAG, "parse nfc data=" + nfcData);
        if (!resolveNFCResult()) {
            nfcData = "";
            mNfcInfo = null;
            isNFCMode = false;
            nfcRetry = false;
            connectSuccess.postValue(false);
            return;
        }

        isNFCMode = true;
        nfcRetry = true;
        connectNFCDevice();
    }

    /**
     * Finds the first of ssid=, ip= or i= and parses the query from there, so any text before that
     * key is ignored.
     */
    private boolean resolveNFCResult() {
        int index = nfcData.contains("ssid=") ? nfcData.indexOf("ssid=") : -1;
        if (index < 0) {
            index = nfcData.indexOf("ip=");
        }
        if (index < 0) {
            index = nfcData.indexOf("i=");
        }
        if (index < 0) {
            return false;
        }

        String query = nfcData.substring(index);

        mNfcInfo = new NFCInfo();
        Map<String, String> query_pairs = null;
        try {
            query_pairs = StringUtil.splitSimpleQuery(query);
            String sip = query_pairs.get("ip");
            if (TextUtils.isEmpty(sip)) {
                // The short key i is the fallback, with its whitespace removed. If neither key is
                // present, sip stays empty and is stored as the server IP, and connectNFCDevice
                // then rejects it.
                sip = query_pairs.containsKey("i") ? query_pairs.get("i").replaceAll("\\s+", "") : "";
            }
            String[] result = sip.split(":");
            if (result.length > 1) {
                sip = result[0];
            }

            if (TextUtils.equals(sip, "0.0.0.0")) {
                return false;
            }

            mNfcInfo.setServerIP(sip);

            String ssid = query_pairs.containsKey("ssid") ? StringUtil.deleteQuatation(query_pairs.get("ssid")) : "";
            mNfcInfo.setSsid(ssid);

            // Whitespace is removed from the password. A missing ssid or password becomes an empty
            // string.
            String password = query_pairs.containsKey("password") ? query_pairs.get("password").replaceAll("\\s+", "") : "";
            mNfcInfo.setPsw(password);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Chooses how to reach the tag's server. It connects directly if the server is on the same
     * subnet or answers a reachability probe. Otherwise it connects after Wi-Fi is switched on,
     * and opens the system Wi-Fi settings if Wi-Fi cannot be enabled.
     */
    public void connectNFCDevice() {
        String ip;
        if (mNfcInfo == null || TextUtils.isEmpty((ip = mNfcInfo.getServerIP()))) {
            connectSuccess.postValue(false);
            return;
        }
        String localIp = NetWorkUtil.getIPAddress(true);
        Log.d("miao", "resolveNFCResult myIp=" + localIp + ",serverIp=" + ip);
        boolean isSN = NetWorkUtil.isSameNet(localIp, ip);
        boolean reachable = false;
        if (!isSN) {
            // The probe runs on the executor while this thread sleeps for 1.5 s. A result not
            // written by then reads as 0, meaning unreachable. The one-element array lets the
            // lambda pass its value back.
            int[] finalReachable = new int[1];
            mExecutorService.execute(() -> {
                finalReachable[0] = NetWorkUtil.isReachable(ip) ? 1 : 0;
            });
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            reachable = finalReachable[0] == 1;
        }

        if (isSN || reachable) {
            Log.d("miao", "same network....");
            connectDevice(new Device(ip));
        } else {
            Log.d("miao", "not same network....");
            if (!mWifiManager.isWifiEnabled()) {
                boolean success = mWifiManager.setWifiEnabled(true);
                if (success) {
                    connectDevice(new Device(ip));
                } else {
                    try {
                        // Assumes mContext is an Activity, and the result returns with
                        // REQ_ENABLE_WIFI. Any exception, including a failed cast, is only
                        // printed, and no result is posted in this branch.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        ((Activity) mContext).startActivityForResult(intent, REQ_ENABLE_WIFI);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Wi-Fi is on but the server did not seem reachable, so the connect is tried
                // anyway. In NFC mode a failure can still lead to the Wi-Fi retry.
                connectDevice(new Device(ip));
            }
        }
    }


    /**
     * Returns the current SSID without the surrounding quotes that Android adds, so "Home" in
     * quotes becomes Home. An unquoted SSID, a missing Wi-Fi manager or missing connection info
     * gives an empty string.
     */
    public String getSSID() {
        if (null != mWifiManager) {
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            if (mWifiInfo != null) {
                String ssid = mWifiInfo.getSSID();
                if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                    return ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return "";
    }

    public MutableLiveData<Boolean> getShouldCheckPsw() {
        if (shouldCheckPsw == null) {
            shouldCheckPsw = new MutableLiveData<>();
        }
        return shouldCheckPsw;
    }

    public MutableLiveData<Boolean> getConnectSuccess() {
        if (connectSuccess == null) {
            connectSuccess = new MutableLiveData<>();
        }
        return connectSuccess;
    }

    /**
     * Returns the manager's current device, not the connectDevice field set by connectDevice.
     */
    public Device getConnectDevice() {
        return mDeviceManager.getCurrentDevice();
    }

    public void setAlterDevice(Device device) {
        this.alterDevice = device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isNFCMode() {
        return isNFCMode;
    }

    public void setNFCMode(boolean NFCMode) {
        isNFCMode = NFCMode;
    }

    private boolean isExecutorAvailabe() {
        return mExecutorService != null && !mExecutorService.isShutdown();
    }

}
