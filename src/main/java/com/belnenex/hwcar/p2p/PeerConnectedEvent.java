/*
 * Holder that pairs a peer's device name with an address string; both are set once in the
 * constructor and then only read.
 */
package com.belnenex.hwcar.p2p;

public class PeerConnectedEvent {
    private String deviceName;
    private String rxAddress;

    public String getDeviceName() {
        return deviceName;
    }

    public String getRxAddress() {
        return rxAddress;
    }

    public PeerConnectedEvent(String deviceName, String rxAddress) {
        this.deviceName = deviceName;
        this.rxAddress = rxAddress;
    }
}
