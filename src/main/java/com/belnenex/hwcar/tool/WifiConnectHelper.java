/*
 * Joins the device to a named Wi-Fi network and reports the result through a Callback posted on
 * the main thread. The public connect quotes the SSID, sets isConnecting and runs the private
 * connect on a new thread. That thread turns Wi-Fi on, stops early if the device is already on
 * that network, removes saved configs for the SSID, builds a config for the security type seen in
 * the scan and enables it. After that a broadcast receiver and a main-looper Handler take over:
 * matching broadcasts trigger a check, and a 10-second timeout message forces a final result.
 */
package com.belnenex.hwcar.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;

public class WifiConnectHelper {
    /**
     * MSG_CHECK_CONNECTION asks for a recheck after a matching broadcast;
     * MSG_STOP_CHECK_CONNECTION is the timeout that ends the attempt either way.
     */
    private static final int MSG_CHECK_CONNECTION = 1001;
    private static final int MSG_STOP_CHECK_CONNECTION = 1002;
    private static final long CONNECTION_TIMEOUT = 10000; // 10s

    /**
     * callback result's code
     */
    public interface ResultCode {
        /**
         * Zero means success, CONNECTION_RUNNING is passed only to onIgnored, and the positive
         * codes go to onFailure with a message.
         */
        int SUCCESS = 0;
        int CONNECTION_RUNNING = -1;

        int WIFI_MANAGER_NULL = 1;
        int SET_WIFI_ENABLED_FAILED = 2;
        int ADD_NETWORK_FAILED = 3;
        int ENABLE_NETWORK_FAILED = 4;
        int CONNECT_FAILED = 5;
    }

    /**
     * onSuccess and onFailure are posted on the main thread; onIgnored runs directly on the thread
     * that called connect while an attempt is already running.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(int code, String message);

        void onIgnored(int code);
    }

    private Context mContext;

    private WifiManager mWifiManager;

    /**
     * Holds the SSID wrapped in double quotes, the form WifiConfiguration and WifiInfo use.
     */
    private String mSsid;
    private String mPassWord;

    private Callback mCallback;

    /**
     * Set only after enableNetwork succeeds; -1 means no network, so checkConnection cannot match
     * on the id.
     */
    private int mNetworkId = -1;

    /**
     * Set by the public connect and cleared only in notifyCallback; it blocks new attempts and
     * gates the checks started by broadcasts.
     */
    private boolean isConnecting;

    public WifiConnectHelper(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Example: Home is stored as "Home" with quotes, and a null password reaches the worker as an
     * empty string. While an attempt runs, a second call gets onIgnored(CONNECTION_RUNNING) and
     * its arguments are discarded.
     */
    public void connect(String ssid, String password, Callback callback) {
        if (!isConnecting) {
            mSsid = String.format("\"%s\"", ssid);
            mPassWord = password;
            mCallback = callback;
            isConnecting = true;
            new Thread(new Runnable() {
                public void run() {
                    connect(mSsid, password == null ? "" : password);
                }
            }).start();
        } else if (callback != null) {
            callback.onIgnored(ResultCode.CONNECTION_RUNNING);
        }
    }

    private void connect(String ssid, String password) {
        if (mWifiManager == null) {
            notifyCallback(false, ResultCode.WIFI_MANAGER_NULL, "Wifi manager is null!");
            return;
        }
        if (!mWifiManager.isWifiEnabled() &&
                !mWifiManager.setWifiEnabled(true)) {
            notifyCallback(false, ResultCode.SET_WIFI_ENABLED_FAILED, "Set wifi enabled failed!");
            return;
        }

        // With networkId -1 only an SSID match counts, so if the device is already on this SSID
        // the attempt succeeds without touching saved configs.
        if (checkConnection(-1, ssid)) {
            notifyCallback(true, ResultCode.SUCCESS, null);
            return;
        }

        // Saved configs for this SSID are removed before a new one is added, so old credentials or
        // security settings are not reused; removeWifiBySsid ignores quotes, while the loop below
        // needs the quoted SSID to match exactly.
        removeWifiBySsid(mWifiManager,ssid);
        List<WifiConfiguration> existConfigs = mWifiManager.getConfiguredNetworks();
        if (null != existConfigs) {
            for (WifiConfiguration existConfig : existConfigs) {
                if (!TextUtils.isEmpty(existConfig.SSID)) {
                    if (existConfig.SSID.equals(ssid)) {
                        mWifiManager.removeNetwork(existConfig.networkId);
                        break;
                    }
                }
            }
        } else {
            // A null list of saved networks ends the attempt with code SET_WIFI_ENABLED_FAILED.
            notifyCallback(false, ResultCode.SET_WIFI_ENABLED_FAILED, "getConfiguredNetworks is null!");
            return;
        }

        // Example: a scan entry with capabilities "[WPA2-PSK-CCMP][ESS]" contains "wpa" once
        // lowercased, so a WPA_PSK config is built; if the SSID is missing from the scan, a
        // non-empty password gives "wpa" and an empty one gives "none".
        String securityType = getSecurityType(ssid, password);

        WifiConfiguration config = new WifiConfiguration();
        config.allowedKeyManagement.clear();
        config.allowedProtocols.clear();
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedGroupCiphers.clear();

        config.SSID = ssid;
        config.priority = 100000;

        switch (securityType) {
            case "none":
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case "wpa":
                config.status = WifiConfiguration.Status.ENABLED;
                // The quotes mark the key as an ASCII passphrase, not a hex key.
                config.preSharedKey = String.format("\"%s\"", password);
                config.hiddenSSID = true;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                break;
            case "wep":
                config.wepKeys[0] = String.format("\"%s\"", password);
                config.wepTxKeyIndex = 0;
                config.hiddenSSID = true;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
        }

        // Calling disconnect, then enableNetwork with disableOthers true, then reconnect makes the
        // device drop its current network and try the new config.
        int networkId = mWifiManager.addNetwork(config);
        mWifiManager.disconnect();
        mWifiManager.enableNetwork(networkId, true);
        mWifiManager.reconnect();
        // addNetwork returns -1 on failure; the id of a saved config with the same quoted SSID is
        // used instead, if one exists.
        if (networkId == -1) {
            networkId = getExistingNetworkId(ssid, mWifiManager);
            if (networkId == -1) {
                notifyCallback(false, ResultCode.ADD_NETWORK_FAILED, "Add network failed!");
                return;
            }
        }
        enableNetwork(networkId);
    }

    /**
     * Disconnect from wifi
     */
    public static boolean disconnectNetwork(WifiManager wifiManager) {
        return wifiManager != null && wifiManager.disconnect();
    }

    /**
     * Returns the id of the first saved config whose SSID exactly equals the quoted ssid, or -1
     * when there is none or the list is null.
     */
    private int getExistingNetworkId(String ssid, WifiManager mWifiManager) {
        int id = -1;
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals(ssid)) {
                    id = existingConfig.networkId;
                    break;
                }
            }
        }
        return id;
    }

    private String getSecurityType(String ssid, String password) {
        String securityType = TextUtils.isEmpty(password) ? "none" : "wpa";
        for (ScanResult scanResult : mWifiManager.getScanResults()) {
            String SSID = String.format("\"%s\"", scanResult.SSID);
            if (ssid.equals(SSID)) {
                final String capabilities = scanResult.capabilities.toLowerCase();
                if (capabilities.contains("wpa")) {
                    securityType = "wpa";
                } else if (capabilities.contains("wep")) {
                    securityType = "wep";
                } else {
                    securityType = "none";
                }
                break;
            }
        }
        return securityType;
    }

    public String deleteQuatation(String ssid) {
        if (ssid == null) {
            return "";
        }
        while (ssid.startsWith("\"")) {
            ssid = ssid.substring(1);
        }
        while (ssid.endsWith("\"")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Quotes are stripped from both sides before comparing, so "Home" and Home match; if the SSIDs
     * differ, the id test applies only when location is off.
     */
    public boolean checkConnection(int networkId, String ssid) {
        if (!mWifiManager.isWifiEnabled()) {
            return false;
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        String connectedSsid = deleteQuatation(info.getSSID());
        int connectedNetworkId = info.getNetworkId();
        ssid = deleteQuatation(ssid);
        if (connectedSsid.equals(ssid)) {
            return true;
        }
        // without location access the SSID may be hidden, so fall back to the network id; -1 is
        // no network, neither one asked for nor one connected
        if (isLocationEnabled()) {
            return false;
        } else {
            return networkId != -1 && networkId == connectedNetworkId;
        }
    }

    /**
     * disableNetwork keeps the saved config but stops it being picked, and disconnect drops the
     * current link; isConnecting, the receiver and the timeout are left as they are.
     */
    public void disconnectWifi(int networkId) {
        if (mWifiManager != null) {
            mWifiManager.disableNetwork(networkId);
            mWifiManager.disconnect();
        }
    }

    /**
     * The timeout is queued before the receiver is registered, and a success reported through a
     * broadcast removes it in notifyCallback. If enabling fails, neither the timeout nor the
     * receiver is set up.
     */
    private void enableNetwork(int networkId) {
        if (!mWifiManager.enableNetwork(networkId, true)) {
            notifyCallback(false, ResultCode.ENABLE_NETWORK_FAILED, "Enable network failed!");
        } else {
            mNetworkId = networkId;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP_CHECK_CONNECTION), CONNECTION_TIMEOUT);
            registerNetworkReceiver();
        }
    }

    private void registerNetworkReceiver() {
        mNetworkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mNetworkReceiver, intentFilter);
    }

    private NetworkReceiver mNetworkReceiver;

    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                    WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ||
                    WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // getSSID() is compared with the quoted mSsid exactly, and checks run only while
                // isConnecting, so broadcasts that arrive after a result are ignored.
                WifiInfo info = mWifiManager.getConnectionInfo();
                if (info.getSSID().equals(mSsid)) {
                    if (isConnecting) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_CONNECTION));
                    }
                }
            }
        }
    }

    /**
     * Because of the null check and reset, both Handler branches and outside callers can call this
     * without unregistering the receiver twice.
     */
    public void unregisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            mContext.unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    /**
     * Bound to the main looper, so checks, unregistering and callbacks run on the main thread even
     * though the attempt began on a worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CONNECTION:
                    // A failed check here does nothing, and the attempt waits for the next
                    // broadcast or the timeout.
                    if (checkConnection(mNetworkId, mSsid)) {
                        unregisterNetworkReceiver();
                        notifyCallback(true, ResultCode.SUCCESS, null);
                    }
                    break;
                case MSG_STOP_CHECK_CONNECTION:
                    unregisterNetworkReceiver();
                    if (checkConnection(mNetworkId, mSsid)) {
                        notifyCallback(true, ResultCode.SUCCESS, null);
                    } else {
                        notifyCallback(false, ResultCode.CONNECT_FAILED, "Connect failed!");
                    }
                    break;
            }
        }
    };

    /**
     * Clears isConnecting and all pending Handler messages, including the timeout, then posts the
     * callback on the main thread. The worker thread calls it too for early failures, and nothing
     * is posted when mCallback is null.
     */
    private void notifyCallback(final boolean isSuccess, final int code, final String message) {
        isConnecting = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        mCallback.onSuccess();
                    } else {
                        mCallback.onFailure(code, message);
                    }
                }
            });

        }
    }

    /**
     * Builds a comma-separated string from the arguments, writing <null> for nulls; ("a", null, 3)
     * gives "a, <null>, 3".
     */
    private static void log(Object... vars) {
        String log = "";
        if (vars != null && vars.length > 0) {
            log += vars[0] != null ? vars[0].toString() : "<null>";
            for (int i = 1; i < vars.length; i++) {
                if (vars[i] != null) {
                    log += ", " + vars[i].toString();
                } else {
                    log += ", " + "<null>";
                }
            }
        }
    }

    /**
     * Before KitKat, location counts as on when any provider is allowed; from KitKat on, any
     * LOCATION_MODE other than off counts as on, and a missing setting counts as off.
     */
    public boolean isLocationEnabled() {

        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            String locationProviders = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        } else {
            try {
                int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * remove specified ap's config
     *
     * @param paramSsid
     *            ssid string need to remove
     */
    public static void removeWifiBySsid(WifiManager manager,
            String paramSsid) {
        // Quotes are removed on both sides, so quoted and unquoted forms match; each matching
        // config is removed, and the configuration is saved after each removal.
        String ssid = paramSsid.replace("\"", "");
        List<WifiConfiguration> wifiConfiguration = manager
                .getConfiguredNetworks();
        if (wifiConfiguration == null) {
            return;
        }
        for (WifiConfiguration existingConfig : wifiConfiguration) {
            String netSSID = existingConfig.SSID.replace("\"", "");
            if (netSSID.equals(ssid)) {
                manager.removeNetwork(existingConfig.networkId);
                manager.saveConfiguration();
            }
        }
    }

}
