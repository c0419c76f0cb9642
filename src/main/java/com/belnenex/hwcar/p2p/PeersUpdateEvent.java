/*
 * Wraps a peer list; getP2pDevices returns the same list object passed in, so any changes to it
 * are shared.
 */
package com.belnenex.hwcar.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;

public class PeersUpdateEvent {
    private ArrayList<WifiP2pDevice> p2pDevices;

    public PeersUpdateEvent(ArrayList<WifiP2pDevice> p2pDevices) {
        this.p2pDevices = p2pDevices;
    }

    public ArrayList<WifiP2pDevice> getP2pDevices() {
        return p2pDevices;
    }
}
