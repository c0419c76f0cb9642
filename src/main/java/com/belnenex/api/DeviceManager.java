/*
 * Keeps one receiver session: the control link, the host link, the current Device and the flags
 * read from the connect reply. connectDevice has to succeed first; password, app list, start-app
 * and message calls then use the control link. connectHostProt opens the host link that authHost,
 * reportInfo and hostHeartBeat write JSON to. Requests block on the caller's thread, while post
 * and dropLinks hand work to the shared single-thread sender, which runs it in call order. A
 * failed write or request closes the link it used and clears its field, so isDeviceConnect turns
 * false on the next call.
 */
package com.belnenex.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belnenex.api.bean.Device;
import com.belnenex.api.bean.MsgKey;
import com.belnenex.api.callback.ConnectApCallback;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.callback.FindDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.api.utils.Consts;
import com.belnenex.api.utils.FlavorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * IDevice over two TCP connections to the receiver: the control connection (Device port, 8121 by
 * default) and the host connection (host port, 25123) that carries the heartbeat. Discovery is a
 * UDP request to Consts.BROADCAST_PORT.
 */
class DeviceManager implements IDevice {
    private static final String TAG = "BelneNexDevice";
    /**
     * Address discovery is sent to; Consts.BROADCAST_IP when the property is not set.
     */
    public static final String PROPERTY_BROADCAST_IP = "belnenex.broadcast.ip";
    /**
     * Milliseconds findDevices spends collecting replies after its one request; the three timeouts
     * below are milliseconds as well.
     */
    private static final long FIND_WINDOW = 1500;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int REPLY_TIMEOUT = 3000;
    /**
     * A heartbeat waits at most this long: a timeout returns "" and keeps the host link, while an
     * I/O error closes it.
     */
    private static final int HEARTBEAT_TIMEOUT = 800;

    private final BelneNexAPI mApi;
    private final ExecutorService mSender;
    /**
     * Volatile because they are set on the caller's thread and also cleared on the sender thread.
     * Methods copy a field to a local once, so a concurrent dropLinks cannot turn it null between
     * the check and the use.
     */
    private volatile Link mLink;
    private volatile Link mHostLink;
    private volatile Device mDevice;
    /**
     * Set from the last ConnectReply. dropLinks resets only mNeedPassword, so the other flags and
     * mWebPort keep the previous receiver's values until the next connect gets a reply.
     */
    private boolean mNeedPassword;
    private boolean mPro;
    private boolean mTV;
    private boolean mBenqLTV;
    private int mWebPort = 8000;

    DeviceManager(BelneNexAPI api, ExecutorService sender) {
        mApi = api;
        mSender = sender;
    }

    @Override
    public void findDevices(FindDeviceCallback callback) {
        // The search runs on its own thread and reports once, on that thread: onSuccess with the
        // list, possibly empty, or onError with no partial list when any socket step throws
        // IOException.
        new Thread(() -> {
            List<Device> devices = new ArrayList<>();
            DatagramSocket socket = null;
            try {
                // The property is read on every search, so a change takes effect at the next call.
                String address = System.getProperty(PROPERTY_BROADCAST_IP, Consts.BROADCAST_IP);
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] request = FlavorUtils.getFindDeviceCommand().getBytes("UTF-8");
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address),
                        Consts.BROADCAST_PORT));
                Map<String, Device> found = new LinkedHashMap<>();
                // Each receive gets the time left as its timeout, so a search lasts about
                // FIND_WINDOW however many replies come. For example, a reply at 1200 ms leaves
                // 300 ms for the next receive, and a timeout ends the loop.
                long end = System.currentTimeMillis() + FIND_WINDOW;
                // One buffer serves every packet. Each reply becomes a String of its own length
                // before the next receive overwrites it, and a longer datagram is cut to the
                // buffer size.
                byte[] buf = new byte[Consts.PACKET_SIZE];
                long left;
                while ((left = end - System.currentTimeMillis()) > 0) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    List<String> lines = lines(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    // Packets that are empty, or whose first non-empty line is not the reply
                    // command, are skipped without ending the search.
                    if (lines.isEmpty() || !FlavorUtils.getReplyDeviceCommand().equals(lines.get(0))) {
                        continue;
                    }
                    Map<String, String> v = Link.values(lines);
                    // The address named in the reply wins; without one, the packet's sender
                    // address is used.
                    String ip = TextUtils.isEmpty(v.get("ip")) ? packet.getAddress().getHostAddress() : v.get("ip");
                    // Keyed by address, so a second reply from the same ip replaces the first
                    // while LinkedHashMap keeps its first-arrival slot, and the list comes out in
                    // order of first reply. Missing ports fall back to the defaults.
                    found.put(ip, new Device(v.get("name"), ip, valueOr(v, "port", Device.DEFAULT_PORT),
                            valueOr(v, "hostPort", Device.DEFAULT_HOST_PORT), "sn=0x0000", "02000000000000"));
                }
                devices.addAll(found.values());
            } catch (IOException e) {
                callback.onError(new BelneNexException("find devices failed: " + e.getMessage(), e));
                return;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            Log.d(TAG, "found " + devices);
            callback.onSuccess(devices);
        }, "belnenex-find").start();
    }

    @Override
    public void connectDevice(String ip, String clientName, ConnectDeviceCallback callback) {
        // Any earlier session is dropped before dialling, so a failed connect leaves no current
        // device.
        dropLinks();
        Link link = null;
        try {
            link = Link.open(ip, Integer.parseInt(Device.DEFAULT_PORT), CONNECT_TIMEOUT);
            List<String> reply = link.request(Link.block("Connect", "clientName", clientName), REPLY_TIMEOUT);
            // request returns null after a timeout and never returns an empty list, so get(0)
            // exists here; any first line other than ConnectReply counts as a refusal. The link is
            // closed here because it was never stored.
            if (reply == null || !"ConnectReply".equals(reply.get(0))) {
                link.close();
                callback.onError(new BelneNexException("no answer from " + ip));
                return;
            }
            Map<String, String> v = Link.values(reply);
            // A flag is true only for the exact text "yes"; a missing key gives false.
            mNeedPassword = "yes".equals(v.get("password"));
            mPro = "yes".equals(v.get("pro"));
            mTV = "yes".equals(v.get("tv"));
            mBenqLTV = "yes".equals(v.get("benqLTV"));
            // A missing or non-numeric webPort gives 8000.
            mWebPort = parseInt(v.get("webPort"), 8000);
            mDevice = new Device(valueOr(v, "name", ""), ip, Device.DEFAULT_PORT, Device.DEFAULT_HOST_PORT,
                    "sn=0x0000", "02000000000000");
            // mLink is set last, so isDeviceConnect turns true only once the device and flags are
            // in place.
            mLink = link;
        } catch (IOException | RuntimeException e) {
            if (link != null) {
                link.close();
            }
            callback.onError(new BelneNexException("connect " + ip + " failed: " + e.getMessage(), e));
            return;
        }
        // onSuccess is outside the try, so an exception thrown by the callback reaches the caller
        // instead of closing the new link and calling onError as well.
        callback.onSuccess(mDevice);
    }

    @Override
    public boolean isDeviceConnect() {
        Link link = mLink;
        return link != null && link.isOpen();
    }

    @Override
    public Device getCurrentDevice() {
        return mDevice;
    }

    @Override
    public boolean checkPassword() {
        // Reports only what the ConnectReply said; the receiver is not asked again.
        return mNeedPassword;
    }

    @Override
    public boolean authPassword(String password) {
        // False when not connected, on timeout, on a lost link, or for any result other than "ok";
        // the reply's command line is not looked at.
        List<String> reply = request(Link.block("AuthPassword", "password", password));
        return reply != null && "ok".equals(Link.values(reply).get("result"));
    }

    @Override
    public void connectHostProt(String ip, ConnectDeviceCallback callback) {
        // Only the host link is replaced; the control link and mDevice stay, and the port is
        // always Device.DEFAULT_HOST_PORT.
        closeHost();
        try {
            mHostLink = Link.open(ip, Integer.parseInt(Device.DEFAULT_HOST_PORT), CONNECT_TIMEOUT);
        } catch (IOException e) {
            callback.onError(new BelneNexException("host connect " + ip + " failed: " + e.getMessage(), e));
            return;
        }
        // The callback gets mDevice, which is null unless connectDevice has succeeded.
        callback.onSuccess(mDevice);
    }

    @Override
    public void authHost(String versionName, int versionCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("authHost", true);
            json.put(Consts.KEY_CLIENT_VERSIONNAME, versionName);
            json.put(Consts.KEY_CLIENT_VERSION_CODE, versionCode);
        } catch (JSONException e) {
            return;
        }
        sendHost(json.toString());
    }

    @Override
    public String hostHeartBeat(int count) {
        // Returns "" with no host link, on timeout or on failure. Otherwise it returns the reply
        // lines joined by the platform line separator, so lines a and b give a, separator, b.
        Link link = mHostLink;
        if (link == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put(MsgKey.CARBEAT, count);
            // The JSON line is closed with DOUBLE_ENTER so that it forms a whole block, and
            // request then waits for one answering block.
            List<String> reply = link.request(json.toString() + Consts.DOUBLE_ENTER, HEARTBEAT_TIMEOUT);
            return reply == null ? "" : TextUtils.join(System.lineSeparator(), reply);
        } catch (IOException | JSONException e) {
            Log.d(TAG, "heartbeat failed: " + e.getMessage());
            closeHost();
            return "";
        }
    }

    @Override
    public void reportInfo() {
        Link link = mHostLink;
        // getContext() is null until init has run; that failure, like a failed package lookup, is
        // caught below.
        Context context = mApi.getContext();
        JSONObject json = new JSONObject();
        try {
            json.put(Consts.CMD_REPORT_INFO, true);
            // The name comes from the app's "config" preferences, falling back to the device
            // model.
            json.put(Consts.KEY_CLIENT_NAME, context.getSharedPreferences("config", Context.MODE_PRIVATE)
                    .getString("belnenex_client_name", Build.MODEL));
            // The host socket's local address, which is the interface this phone uses to reach the
            // receiver; "" when there is no host link.
            json.put(Consts.KEY_CLIENT_IP, link == null ? "" : link.localAddress());
            json.put(Consts.KEY_CLIENT_OS_TYPE, Consts.OS_ANDROID);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put(Consts.KEY_CLIENT_VERSIONNAME, info.versionName);
            json.put(Consts.KEY_CLIENT_VERSION_CODE, info.versionCode);
        } catch (Exception e) {
            // A failure is only logged, and the keys put before it are still sent: a failed
            // package lookup, for example, sends name, ip and OS type without the versions.
            Log.d(TAG, "report info incomplete: " + e);
        }
        sendHost(json.toString());
    }

    @Override
    public void sayHello(String clientName) {
        send(Link.block("Hello", "clientName", clientName));
    }

    @Override
    public byte[] getAppList() {
        List<String> reply = request(Link.block("GetAppList"));
        // Null when not connected, on timeout, for a reply other than AppListReply, or when data
        // is missing or not valid Base64 (both of these throw and are caught below). Otherwise it
        // returns the decoded bytes as they are.
        if (reply == null || !"AppListReply".equals(reply.get(0))) {
            return null;
        }
        try {
            return Base64.decode(Link.values(reply).get("data"), Base64.NO_WRAP);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void startApp(String packageName) {
        send(Link.block("StartApp", "package", packageName));
    }

    @Override
    public void sendMessage(String message) {
        // The terminator is added only when it is absent, so a text already ending in it is not
        // doubled. Unlike the posted event sends, this writes on the caller's thread.
        send(message.endsWith(Consts.DOUBLE_ENTER) ? message : message + Consts.DOUBLE_ENTER);
    }

    @Override
    public int getWebPort() {
        return mWebPort;
    }

    @Override
    public boolean isProDevice() {
        return mPro;
    }

    @Override
    public boolean isTVDevice() {
        return mTV;
    }

    @Override
    public boolean isBenqLTV() {
        return mBenqLTV;
    }

    /**
     * From Android Q the app may only ask the platform for a Wi-Fi network; the request is kept so
     * the network stays joined. The caller handles earlier versions itself.
     */
    @Override
    public void connectAP(String ssid, String psw, ConnectApCallback callback) {
        Context context = mApi.getContext();
        // A null or empty password gives a specifier for an open network.
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(psw)) {
            builder.setWpa2Passphrase(psw);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(builder.build())
                .build();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // traffic to the receiver goes over the joined network, not the default one
                cm.bindProcessToNetwork(network);
                callback.onSuccess();
            }

            @Override
            public void onUnavailable() {
                callback.onError();
            }
        });
    }

    /**
     * The state is dropped at once; telling the receiver and closing happen on the SDK's thread,
     * as this is called from the main thread.
     */
    @Override
    public void disconnectDevice(String ip) {
        Device device = mDevice;
        // Only the current receiver's ip disconnects; another address, or any call made with no
        // current device, is ignored.
        if (device == null || !TextUtils.equals(device.getIpAddress(), ip)) {
            return;
        }
        dropLinks();
    }

    /**
     * The old links are captured in locals, so a connect made right after keeps its own new links.
     * Posted sends still queued ahead of the cleanup find mLink null when they run and are
     * dropped, while the disconnect block goes out over the captured link.
     */
    private void dropLinks() {
        Link link = mLink;
        Link hostLink = mHostLink;
        mLink = null;
        mHostLink = null;
        mDevice = null;
        mNeedPassword = false;
        // With no link at all, nothing is queued.
        if (link != null || hostLink != null) {
            mSender.execute(() -> {
                if (link != null) {
                    try {
                        link.send(Link.block(Consts.KEY_DISCONNECT));
                    } catch (IOException e) {
                        // the receiver is gone already
                    }
                    link.close();
                }
                if (hostLink != null) {
                    hostLink.close();
                }
            });
        }
    }

    /**
     * Unlike dropLinks, this closes on the calling thread and leaves the control session as it is.
     */
    private void closeHost() {
        Link hostLink = mHostLink;
        mHostLink = null;
        if (hostLink != null) {
            hostLink.close();
        }
    }

    /**
     * Sends a block on the control connection; a failed write drops the connection.
     */
    void send(String text) {
        // mLink is read when the send runs, not when it was posted.
        Link link = mLink;
        if (link == null) {
            Log.d(TAG, "not connected, dropped: " + text.trim());
            return;
        }
        try {
            link.send(text);
        } catch (IOException e) {
            Log.d(TAG, "send failed: " + e.getMessage());
            lost(link);
        }
    }

    /**
     * Sends on the SDK's thread, in call order; for calls made from the main thread.
     */
    void post(String text) {
        mSender.execute(() -> send(text));
    }

    /**
     * Null with no link, on timeout (the link is kept), or on I/O error (the link is closed and
     * cleared).
     */
    private List<String> request(String text) {
        Link link = mLink;
        if (link == null) {
            return null;
        }
        try {
            return link.request(text, REPLY_TIMEOUT);
        } catch (IOException e) {
            Log.d(TAG, "request failed: " + e.getMessage());
            lost(link);
            return null;
        }
    }

    /**
     * A failed write closes only the host link; the control link stays.
     */
    private void sendHost(String json) {
        Link link = mHostLink;
        if (link == null) {
            return;
        }
        try {
            link.send(json + Consts.DOUBLE_ENTER);
        } catch (IOException e) {
            closeHost();
        }
    }

    /**
     * The field is cleared only while it still holds this link, so a failure on an old link cannot
     * clear a newer one that connectDevice set meanwhile.
     */
    private void lost(Link link) {
        link.close();
        if (mLink == link) {
            mLink = null;
        }
    }

    /**
     * Splits on Consts.ENTER, taken as a regular expression, and drops empty lines, so the
     * terminator and blank separators vanish: "A\r\nname=x\r\n\r\n" gives [A, name=x].
     */
    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split(Consts.ENTER)) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Only a missing key gives the default; an empty value comes back as "".
     */
    private static String valueOr(Map<String, String> values, String key, String def) {
        String value = values.get(key);
        return value == null ? def : value;
    }

    /**
     * Integer.parseInt(null) also throws NumberFormatException, so a missing key gives def too.
     */
    private static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
