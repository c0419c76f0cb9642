/*
 * Runs Wi-Fi Direct peer discovery and connection, passing system callbacks and user actions
 * through EventBus. On create it opens a WifiP2pManager channel and starts a
 * DirectBroadcastReceiver that reports back through the DirectActionListener methods. Each peer
 * update replaces the kept peer list and posts it as a PeersUpdateEvent. A search request reposts
 * the known peers and starts discovery only the first time. A click event connects to the peer at
 * the given list position with push-button setup. When a group forms with this device as client, a
 * PeerConnectedEvent carries the chosen peer's name and the group owner's address.
 */
package com.belnenex.hwcar.service;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;
import android.util.Log;

import com.belnenex.hwcar.p2p.DirectActionListener;
import com.belnenex.hwcar.p2p.DirectBroadcastReceiver;
import com.belnenex.hwcar.p2p.PeerConnectedEvent;
import com.belnenex.hwcar.p2p.PeerEnableEvent;
import com.belnenex.hwcar.p2p.PeerOnClickEvent;
import com.belnenex.hwcar.p2p.PeersUpdateEvent;
import com.belnenex.hwcar.tool.EventCollections;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WifiP2PSearchService extends Service implements DirectActionListener {
    private final String TAG = WifiP2PSearchService.class.getSimpleName();

    private DirectBroadcastReceiver directBroadcastReceiver;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;
    /**
     * The list is refilled on each peer update, and click positions refer to its current order.
     */
    private ArrayList<WifiP2pDevice> p2pDevices = new ArrayList<>();

    /**
     * Set when a connect is requested and used in the connected event. It stays empty if no
     * connect was requested here.
     */
    private String p2pDeviceName = "";
    /**
     * This flag is set on the first search request and never reset in this class, so later
     * requests only repost the list.
     */
    private boolean alreadySearch = false;

    public WifiP2PSearchService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        wifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(WIFI_P2P_SERVICE);
        // Passing the main looper makes the manager's listener callbacks run on the main thread.
        wifiP2pChannel = wifiP2pManager.initialize(getApplicationContext(), getApplicationContext().getMainLooper(), null);

        // The receiver gets this service as its listener, so system broadcasts come back through
        // the overridden methods below.
        directBroadcastReceiver = new DirectBroadcastReceiver(this, wifiP2pManager, wifiP2pChannel,this);
        directBroadcastReceiver.startListen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        directBroadcastReceiver.stopListen();
        // Cancels any pending connect. Both its success and failure results are ignored.
        wifiP2pManager.cancelConnect(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
    }

    /**
     * 开始搜索设备
     */
    @Subscribe
    public void startSearch(EventCollections eventCollections) {
        int eventMark = eventCollections.getEventMark();
        switch (eventMark) {
            case EventCollections.EVENT_START_SEARCH_P2P:
                // 刷新列表
                if (p2pDevices.size() > 0) {
                    PeersUpdateEvent event = new PeersUpdateEvent(p2pDevices);
                    EventBus.getDefault().post(event);
                }
                if (alreadySearch) {
                    return;
                }
                alreadySearch = true;
                startSearch();
                break;
        }
    }

    /**
     * 点击项目，开始连接
     *
     * @param event
     */
    @Subscribe
    public void startConnect(PeerOnClickEvent event) {
        int position = event.getPosition();
        // position must index the current list, or ArrayList.get throws IndexOutOfBoundsException.
        WifiP2pDevice device = p2pDevices.get(position);

        WifiP2pConfig wifiP2pConfig = new WifiP2pConfig();
        wifiP2pConfig.deviceAddress = device.deviceAddress;
        wifiP2pConfig.wps.setup = WpsInfo.PBC; //无需输入PIN码直接连接设备
        // The name is stored before connecting so that onConnectionInfoAvailable can put it in the
        // connected event.
        p2pDeviceName = device.deviceName;
        wifiP2pManager.connect(wifiP2pChannel, wifiP2pConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
    }

    private void startSearch() {
        // Success here only means discovery started. The peers arrive later through the receiver
        // in onPeersAvailable.
        wifiP2pManager.discoverPeers(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {

            }
        });
    }

    @Override
    public void onChannelDisconnected() {

    }

    @Override
    public void wifiP2pEnabled(boolean enabled) {
        Log.d(TAG, "wifiP2pEnabled=" + enabled);
        PeerEnableEvent event = new PeerEnableEvent(enabled);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
        Log.d(TAG, "onConnectionInfoAvailable...");

        // After the group negotiation, we can determine the group owner.
        if (p2pInfo.groupFormed && !p2pInfo.isGroupOwner) {
            // Because this device is not the owner, groupOwnerAddress is the other side's address.
            PeerConnectedEvent event = new PeerConnectedEvent(p2pDeviceName, p2pInfo.groupOwnerAddress.getHostAddress());
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void onDisconnection() {
        Log.d(TAG, "wifiP2p onDisconnection");
    }

    @Override
    public void onSelfDeviceAvailable(WifiP2pDevice p2pDevice) {
        Log.d(TAG, "onSelfDeviceAvailable...");
        // This starts discovery whether or not alreadySearch is set.
        startSearch();
    }

    @Override
    public void onPeersAvailable(List<WifiP2pDevice> p2pDeviceList) {
        // Clearing first means a null list is posted as an empty one, not as the old peers.
        p2pDevices.clear();
        if (p2pDeviceList != null) {
            Log.d(TAG, "onPeersAvailable size=" + p2pDeviceList.size());
            p2pDevices.addAll(p2pDeviceList);
        }
        PeersUpdateEvent event = new PeersUpdateEvent(p2pDevices);
        EventBus.getDefault().post(event);
    }
}
