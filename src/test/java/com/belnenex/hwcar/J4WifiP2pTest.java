/*
 * Tests the Wi-Fi P2P path of the search screen with WifiP2PSearchService running and a receiver
 * listening at a fixed IP. P2pShadow replaces the platform P2P manager so the test can count
 * discovery calls, supply the peer list and capture the connect config. Peer and connection
 * changes are then delivered as the platform's own broadcasts. The channel from the shadow's
 * initialize is kept because the connection info is attached to that channel before the connection
 * broadcast is sent.
 */
package com.belnenex.hwcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.hwcar.service.WifiP2PSearchService;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.DeviceSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import standin.receiver.ReceiverStandIn;

/**
 * J4: "more devices" lists Wi-Fi P2P peers; tapping one connects over P2P, then to the receiver at
 * the group owner's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = J4WifiP2pTest.P2pShadow.class)
public class J4WifiP2pTest {
    private static final String RX_IP = "127.0.0.41";

    /**
     * The platform's P2P service: Robolectric's shadow lacks discovery and the peer list, and
     * drops the connect config.
     */
    @Implements(WifiP2pManager.class)
    public static class P2pShadow extends ShadowWifiP2pManager {
        /**
         * Static so the test body can reach values recorded inside the shadow instance; they
         * outlive a single test, hence the resets of discoveries and connected in setUp.
         */
        static WifiP2pManager.Channel channel;
        static int discoveries;
        static WifiP2pDeviceList peers;
        static WifiP2pConfig connected;

        @Implementation
        @Override
        protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
            channel = super.initialize(context, looper, listener);
            return channel;
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            // Only counts calls; the listener is never answered and no peers-changed broadcast
            // follows, so the test sends that broadcast itself.
            discoveries++;
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            // Answers synchronously with whatever the test stored in peers.
            listener.onPeersAvailable(peers);
        }

        @Implementation
        @Override
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            // The config is kept before delegating so the test can check the peer address and WPS
            // setup the app chose.
            connected = config;
            super.connect(c, config, listener);
        }

        /**
         * Does nothing and never calls the listener.
         */
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        }
    }

    private Application app;
    private ReceiverStandIn rx;
    private ServiceController<WifiP2PSearchService> service;
    private ActivityController<DeviceSearchActivity> search;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
        P2pShadow.discoveries = 0;
        P2pShadow.connected = null;
        rx = ReceiverStandIn.start("Car", "", RX_IP);
    }

    @After
    public void tearDown() {
        // both stay registered on the process-wide EventBus until destroyed
        search.destroy();
        service.destroy();
        rx.stop();
    }

    @Test
    public void morePeersTapConnectsToGroupOwner() throws Exception {
        service = Robolectric.buildService(WifiP2PSearchService.class).create();
        search = Robolectric.buildActivity(DeviceSearchActivity.class).setup();
        DeviceSearchActivity activity = search.get();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        idle();

        RecyclerView devices = activity.findViewById(R.id.rcv_devices);
        // The last row of the device list is the entry that opens the P2P peer list.
        devices.findViewHolderForAdapterPosition(devices.getAdapter().getItemCount() - 1).itemView.performClick();
        idle();
        RecyclerView peers = activity.findViewById(R.id.rcv_wifip2p_devices);
        assertEquals(View.VISIBLE, peers.getVisibility());
        assertEquals(1, P2pShadow.discoveries);
        assertEquals(1, ReceiverRig.toasts(app, app.getString(R.string.p2p_need_wifi)));

        // Two peers with different statuses check that each row joins the device name with a
        // status label.
        P2pShadow.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                peer("Car-P2P", "02:11:22:33:44:55", WifiP2pDevice.AVAILABLE),
                peer("Other", "02:11:22:33:44:66", WifiP2pDevice.INVITED))));
        // Sending PEERS_CHANGED makes the app request peers, which the shadow answers from the
        // list just set.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        assertEquals("Car-P2P 可用的", row(peers, 0));
        assertEquals("Other 邀请中", row(peers, 1));

        // Tapping the first peer connects to its MAC address with push-button WPS.
        peers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("02:11:22:33:44:55", P2pShadow.connected.deviceAddress);
        assertEquals(WpsInfo.PBC, P2pShadow.connected.wps.setup);

        // A formed group where this device is a client, with the group owner at the receiver's IP,
        // so the app's next step is to connect to that address.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName(RX_IP);
        ((ShadowWifiP2pManager) Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE)))
                .setConnectionInfo(P2pShadow.channel, info);
        // The network info marks the P2P link as connected; the broadcast carries it together with
        // the group info.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
        ReceiverRig.waitFor("search screen closed", activity::isFinishing);

        // The stored IP is the group owner's address, while the stored name is the P2P peer's name
        // rather than the receiver's own.
        assertEquals(RX_IP, SpUtil.getString(app, "deviceIp", ""));
        assertEquals("Car-P2P", SpUtil.getString(app, "deviceName", ""));
        assertTrue(rx.received().stream().anyMatch(line -> line.startsWith("Connect")));
    }

    private static WifiP2pDevice peer(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    /**
     * Returns name and state text joined by a space, the form the expected row strings above are
     * written in.
     */
    private static String row(RecyclerView list, int position) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.tv_device_name)).getText() + " "
                + ((TextView) item.findViewById(R.id.tv_device_state)).getText();
    }

    /**
     * Runs all work posted to the main looper, so broadcasts and clicks are handled before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
