/*
 * Covers discovery, the control session, the host connection with its heartbeat, app listing and
 * launch, Wi-Fi joining and disconnect. connectDevice must succeed before the control calls take
 * effect, and connectHostProt before the host calls. Without them, sends are dropped and queries
 * return null, false or an empty string.
 */
package com.belnenex.api;

import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectApCallback;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.callback.FindDeviceCallback;

/**
 * Finding, connecting and talking to a receiver. All calls but findDevices and disconnectDevice
 * block on the network, so callers run them off the main thread.
 */
public interface IDevice {
    void findDevices(FindDeviceCallback callback);

    void connectDevice(String ip, String clientName, ConnectDeviceCallback callback);

    boolean isDeviceConnect();

    Device getCurrentDevice();

    boolean checkPassword();

    boolean authPassword(String password);

    void connectHostProt(String ip, ConnectDeviceCallback callback);

    void authHost(String versionName, int versionCode);

    String hostHeartBeat(int count);

    void reportInfo();

    void sayHello(String clientName);

    byte[] getAppList();

    void startApp(String packageName);

    void sendMessage(String message);

    int getWebPort();

    boolean isProDevice();

    boolean isTVDevice();

    boolean isBenqLTV();

    void connectAP(String ssid, String psw, ConnectApCallback callback);

    void disconnectDevice(String ip);
}
