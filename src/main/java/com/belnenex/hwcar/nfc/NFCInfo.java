/*
 * A plain holder for what a tag yields, with every field null until set. The fields match the
 * inputs of IDevice.connectAP (ssid, psw) and of connectDevice (serverIP).
 */
package com.belnenex.hwcar.nfc;

/**
 * The receiver data read from an NFC tag: its server IP and the Wi-Fi (ssid, password) it is on.
 */
public class NFCInfo {
    private String serverIP;
    private String ssid;
    private String psw;

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }
}
