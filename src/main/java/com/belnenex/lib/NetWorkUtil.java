package com.belnenex.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Wi-Fi state and the phone's own address, and how a receiver's address relates to it.
 */
public class NetWorkUtil {

    /**
     * Time a reachability probe may take, in milliseconds.
     */
    private static final int REACHABLE_TIMEOUT = 1000;

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * The first address of an interface that is up and not a loopback address, IPv4 or IPv6 as
     * asked (IPv6 without its zone). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Two IPv4 addresses are on the same network when their first three parts match (a /24
     * network). Anything that is not an IPv4 address is on no network.
     */
    public static boolean isSameNet(String ip1, String ip2) {
        String[] parts1 = ip1 == null ? new String[0] : ip1.split("\\.");
        String[] parts2 = ip2 == null ? new String[0] : ip2.split("\\.");
        if (parts1.length != 4 || parts2.length != 4) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (!parts1[i].equals(parts2[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReachable(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(REACHABLE_TIMEOUT);
        } catch (IOException e) {
            return false;
        }
    }
}
