/*
 * Tests connecting from an NDEF tag delivered to MainActivity, at launch or as a new intent,
 * against a receiver at a fixed IP. The tag's text or URI query holds ssid, password and ip
 * fields. The app needs fine-location permission before it acts, asking directly or after a
 * rationale dialog, and connects only once the permission result arrives. Consent is stored in
 * setUp so the privacy dialog stays out of the way, except in the test that clears it. Connections
 * are counted from the Connect lines the receiver got, and a separate test drives
 * WifiConnectHelper on its own.
 */
package com.belnenex.hwcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.TextView;

import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.tool.WifiConnectHelper;
import com.belnenex.hwcar.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.receiver.ReceiverStandIn;

/**
 * J5: an NDEF tag sent to MainActivity connects to the receiver it names.
 */
@RunWith(RobolectricTestRunner.class)
public class J5NfcConnectTest {
    private static final String RX_IP = "127.0.0.51";
    /**
     * The same fields are reused in a text record and in a URI query, so both parsing paths see
     * identical data.
     */
    private static final String TAG_DATA = "ssid=Car&password=12345678&ip=" + RX_IP;

    private Application app;
    private ReceiverStandIn rx;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cached SharedPreferences is cleared so SpUtil writes to this test's application.
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
        SpUtil.putBoolean(app, "privacy_key", true);
        rx = ReceiverStandIn.start("Car", "", RX_IP);
    }

    @After
    public void tearDown() {
        rx.stop();
    }

    @Test
    public void tagAtLaunchAsksLocationThenConnectsAndCasts() {
        SpUtil.putBoolean(app, "belnenex_enable_nfc_cast", true);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, ndef(NdefRecord.createTextRecord("en", TAG_DATA))).setup();
        ShadowActivity activity = shadowOf(controller.get());

        // With the permission not yet granted, the launch intent produces a location request and
        // no connection until the result comes back.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(0, connects());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand, since Robolectric does not answer permission requests
        // itself; granting first makes later permission checks pass too.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ReceiverRig.waitFor("connected", () -> RX_IP.equals(SpUtil.getString(app, "deviceIp", "")));

        assertEquals(1, connects());
        // the cast button clicked itself: casting asks for its own permissions
        assertTrue(Arrays.asList(activity.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void uriTagOnNewIntentConnectsWithoutCastWhenSettingOff() {
        SpUtil.putBoolean(app, "belnenex_enable_nfc_cast", false);
        // Granting location up front lets the new intent connect without any permission request,
        // which the null check below confirms; with casting off, no cast permissions are asked
        // either.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.newIntent(ndef(NdefRecord.createUri("http://rx.local/?" + TAG_DATA)));
        ReceiverRig.waitFor("connected", () -> RX_IP.equals(SpUtil.getString(app, "deviceIp", "")));

        assertEquals(1, connects());
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void tagWithoutUsableIpGivesConnectFailToast() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.newIntent(ndef(NdefRecord.createTextRecord("en", "ssid=Car&password=12345678&ip=0.0.0.0")));
        ReceiverRig.waitFor("fail toast", () -> failToasts() == 1);
        controller.newIntent(ndef(NdefRecord.createTextRecord("en", "ssid=Car&password=12345678")));
        ReceiverRig.waitFor("fail toast", () -> failToasts() == 2);

        assertEquals(2, failToasts());
        assertEquals(0, connects());
    }

    @Test
    public void tagAfterSetupWithRationaleAsksLocationOnOk() {
        // Telling the package manager a rationale is due makes the app show its explanation dialog
        // first, in the privacy dialog layout, and request the permission only after OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.newIntent(ndef(NdefRecord.createTextRecord("en", TAG_DATA)));
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_permission_desc),
                ((TextView) rationale.findViewById(R.id.tv_dialog_privacy_msg)).getText().toString());
        rationale.findViewById(R.id.diglog_privacy_yes).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ReceiverRig.waitFor("connected", () -> RX_IP.equals(SpUtil.getString(app, "deviceIp", "")));
        assertEquals(1, connects());
    }

    @Test
    public void tagBeforeConsentIsLeftAlone() {
        // Without consent the tag must not trigger a connection, even with the permission granted;
        // idling the looper gives any reaction a chance to run before the count is checked.
        SpUtil.putBoolean(app, "privacy_key", false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.newIntent(ndef(NdefRecord.createTextRecord("en", TAG_DATA)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, connects());
    }

    /**
     * The Wi-Fi join used below Android Q: with location off and no network yet it joins the tag's
     * network before it answers, and a second call while it runs is ignored without taking the
     * first one's answer.
     */
    @Test
    public void wifiJoinJoinsBeforeItAnswersItsOwnCaller() {
        // Location off and an empty scan list lead the helper down the path the test's description
        // names, where it waits on a network broadcast.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        WifiConnectHelper helper = new WifiConnectHelper(app);
        helper.connect("Car", "12345678", answers(first));
        // Issued while the first join is still running, so its callback gets the
        // CONNECTION_RUNNING code.
        helper.connect("Other", "", answers(second));
        ReceiverRig.waitFor("listening for the network", () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver.getClass().getName().endsWith("WifiConnectHelper$NetworkReceiver")));
        assertTrue(first.isEmpty());

        // Advancing the main looper's clock by ten seconds lets the helper's posted steps run,
        // after which the Wi-Fi connection names Car in quotes, the form in which WifiInfo reports
        // SSIDs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("\"Car\"", wifi.getConnectionInfo().getSSID());
        assertEquals(Arrays.asList("success"), first);
        assertEquals(Arrays.asList("ignored " + WifiConnectHelper.ResultCode.CONNECTION_RUNNING), second);
    }

    /**
     * Records each callback as a string in arrival order, so a test compares the full sequence of
     * answers with one list equality; thread-safe lists keep appends visible whichever thread
     * delivers them.
     */
    private static WifiConnectHelper.Callback answers(List<String> to) {
        return new WifiConnectHelper.Callback() {
            @Override
            public void onSuccess() {
                to.add("success");
            }

            @Override
            public void onFailure(int code, String message) {
                to.add("failure " + code);
            }

            @Override
            public void onIgnored(int code) {
                to.add("ignored " + code);
            }
        };
    }

    /**
     * Wraps one record in an NdefMessage inside an ACTION_NDEF_DISCOVERED intent, the shape NFC
     * dispatch delivers to an activity.
     */
    private static Intent ndef(NdefRecord record) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(record)});
    }

    /**
     * Counts lines received by the receiver that start with Connect.
     */
    private long connects() {
        return rx.received().stream().filter(line -> line.startsWith("Connect")).count();
    }

    /**
     * Counts connect-fail toasts via ReceiverRig.toasts, matched by the string's text.
     */
    private int failToasts() {
        return ReceiverRig.toasts(app, app.getString(R.string.connect_fail_tip));
    }
}
