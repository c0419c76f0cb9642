/*
 * Turns Wi-Fi Direct system broadcasts into calls on a DirectActionListener. startListen registers
 * this receiver for four actions and stopListen removes it, so the two must be paired on the same
 * context. onReceive sorts each broadcast by action. Connection and peer changes start
 * asynchronous queries on the manager and channel, and their results reach the listener later
 * through callbacks. State and this-device changes are passed on at once.
 */
package com.belnenex.hwcar.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class DirectBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "DirectBrdRecv";

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;
    private Context mContext;
    private DirectActionListener directActionListener;

    public DirectBroadcastReceiver(Context context, WifiP2pManager manager, WifiP2pManager.Channel channel, DirectActionListener directActionListener) {
        this.mContext = context;
        this.wifiP2pManager = manager;
        this.wifiP2pChannel = channel;
        this.directActionListener = directActionListener;
    }

    public void startListen() {
        IntentFilter intentFilter = getIntentFilter();
        if (mContext != null) {
            mContext.registerReceiver(this, intentFilter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if this receiver is not registered, so
     * call this only after startListen.
     */
    public void stopListen() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
        }
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        //检测wifi p2p状态改变
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        //刷新对等设备
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        //连接状态改变
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        //设备状态改变
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (TextUtils.equals(action, WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
            // A missing extra yields -1, which is treated as disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            boolean P2pEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            directActionListener.wifiP2pEnabled(P2pEnabled);
            if (!P2pEnabled) {
                // A null peer list tells the listener to clear its peers when P2P turns off.
                directActionListener.onPeersAvailable(null);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo is handled as a disconnection.
            if ((networkInfo != null) && networkInfo.isConnected()) {
                // The result arrives later on the callback, after the log line below has already
                // run.
                wifiP2pManager.requestConnectionInfo(wifiP2pChannel, (wifiP2pInfo) -> {
                    if (wifiP2pInfo != null) {
                        directActionListener.onConnectionInfoAvailable(wifiP2pInfo);
                    }
                });
                Log.d(TAG, "already connect p2p device....");
            } else {
                directActionListener.onDisconnection();
                Log.d(TAG, "disconnect with p2p device....");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            wifiP2pManager.requestPeers(wifiP2pChannel, (peers) -> {
                // Copies the peer collection into a fresh list so the listener gets an ArrayList.
                ArrayList<WifiP2pDevice> deviceList = new ArrayList<>(peers.getDeviceList());
                directActionListener.onPeersAvailable(deviceList);
            });
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            //这个设备信息改变
            WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // Updates without a device extra are ignored.
            if (wifiP2pDevice != null) {
                directActionListener.onSelfDeviceAvailable(wifiP2pDevice);
            }
        }
    }
}
