/*
 * Callbacks that DirectBroadcastReceiver uses to report P2P on or off, peer lists, connection
 * details, this device's info and disconnection. Because it extends ChannelListener, implementers
 * also handle channel loss.
 */
package com.belnenex.hwcar.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.List;

public interface DirectActionListener extends WifiP2pManager.ChannelListener {
    void wifiP2pEnabled(boolean enabled);

    void onPeersAvailable(List<WifiP2pDevice> p2pDeviceList);

    void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo);

    void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice);

    void onDisconnection();
}
