/*
 * Exercises device discovery and connection against receivers started through ReceiverRig. The
 * search screen lists them, a tap connects and stores the device name and IP, and the main screen
 * shows the connection and reconnects on the next start. Password-protected receivers are reached
 * through a password dialog, both from the search screen and from the start-up reconnection. A
 * client name is stored before each test, and tests wait for it to reach the receiver as the sign
 * that a connection completed.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.next;
import static com.belnenex.hwcar.ReceiverRig.toasts;
import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.DeviceSearchActivity;
import com.belnenex.hwcar.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.receiver.ReceiverStandIn;

/**
 * J2: the search screen lists the receivers that answer discovery; tapping one connects.
 */
@RunWith(RobolectricTestRunner.class)
public class J2FindConnectTest {
    private Application app;
    private ReceiverRig rig;
    private ReceiverStandIn carB;
    private ReceiverStandIn carA;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The ":ab12" suffix on Car-B is the password the later tests type to get in, and carB and
        // carA are taken in the order the names are given here.
        rig = new ReceiverRig(app, "Car-B:ab12", "Car-A");
        carB = rig.rx.get(0);
        carA = rig.rx.get(1);
        SpUtil.putString(app, "belnenex_client_name", "Tom's phone");
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void listedByNameTapConnectsRemembersAndReconnectsAtNextStart() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DeviceSearchActivity search = openSearch(main.get());
        RecyclerView list = search.findViewById(R.id.rcv_devices);
        // Car-A is listed first even though the rig starts Car-B first.
        assertEquals("Car-A", name(list, 0));
        assertEquals("Car-B", name(list, 1));

        // the progress bar follows the tap from one row to the next
        item(list, 1).performClick();
        item(list, 0).performClick();
        assertEquals(View.VISIBLE, item(list, 0).findViewById(R.id.pb_device).getVisibility());
        assertEquals(View.INVISIBLE, item(list, 1).findViewById(R.id.pb_device).getVisibility());
        // The wait for the search screen to close comes before the preference checks, since the
        // name and IP are read once the connection has gone through.
        waitFor("search screen closed", search::isFinishing);
        assertEquals("Car-A", SpUtil.getString(app, "deviceName", ""));
        assertEquals(carA.ip(), SpUtil.getString(app, "deviceIp", ""));
        waitFor("hello", () -> "Tom's phone".equals(carA.clientName()));

        // A pause and resume lets the main screen pick up the connection made from the search
        // screen before its entry is checked.
        main.pause().resume();
        assertMainShows(main.get(), "Car-A");

        // Destroying the main screen drops the connection, and a fresh start reconnects to the
        // stored receiver without any tap, so Car-A has seen two Connect requests in all.
        main.pause().stop().destroy();
        waitFor("disconnect at exit", () -> !carA.hasClient());
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("reconnect at start", () -> "Tom's phone".equals(carA.clientName()));
        assertEquals(2, ReceiverRig.count(carA, "Connect"));
        assertMainShows(again.get(), "Car-A");
    }

    @Test
    public void searchPasswordDialogRefusesEmptyAndWrongInputThenConnects() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DeviceSearchActivity search = openSearch(main.get());
        item(search.findViewById(R.id.rcv_devices), 1).performClick();
        // Car-B at row 1 needs a password, so the tap opens a dialog instead of connecting.
        AlertDialog dialog = passwordDialog();

        // Three attempts: empty input is refused with a toast, a wrong password gives the
        // connect-fail toast, and the right one connects; only the last two reach the receiver,
        // hence two AuthPassword requests below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("empty toast", () -> toasts(app, app.getString(R.string.input_empty)) == 1);
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText("xy99");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("fail toast", () -> toasts(app, app.getString(R.string.connect_fail_tip)) == 1);
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText("ab12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("connected", search::isFinishing);

        assertEquals("Car-B", SpUtil.getString(app, "deviceName", ""));
        assertEquals(2, ReceiverRig.count(carB, "AuthPassword"));
        waitFor("hello", () -> "Tom's phone".equals(carB.clientName()));
    }

    @Test
    public void rememberedPasswordReceiverAtStartRejectsWrongPassword() {
        // With Car-B remembered, the start-up reconnection itself raises the password dialog,
        // without the search screen.
        rig.remember(carB);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = passwordDialog();
        EditText input = dialog.findViewById(R.id.et_dialog_input);

        input.setText("xy99");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("fail toast", () -> toasts(app, app.getString(R.string.connect_fail_tip)) == 1);
        input.setText("ab12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("hello", () -> "Tom's phone".equals(carB.clientName()));

        // After the right password the dialog closes and the main screen shows Car-B as connected.
        assertFalse(dialog.isShowing());
        assertMainShows(main.get(), "Car-B");
    }

    @Test
    public void rememberedReceiverGoneGivesConnectFailToast() {
        rig.remember(carA);
        // The remembered receiver is stopped before start, so the start-up reconnection fails and
        // the main screen keeps offering to add a device.
        carA.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("fail toast", () -> toasts(app, app.getString(R.string.connect_fail_tip)) == 1);
        assertEquals(main.getString(R.string.main_add_device),
                ((TextView) main.findViewById(R.id.tv_main_device_entry)).getText().toString());
    }

    /**
     * Polls until an alert dialog exists, since it appears only after work that runs off the
     * click, then returns the latest one.
     */
    private static AlertDialog passwordDialog() {
        waitFor("password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the add-device area, takes the started DeviceSearchActivity via ReceiverRig.next and
     * waits for three rows: the two receivers plus one more entry.
     */
    private DeviceSearchActivity openSearch(MainActivity main) {
        main.findViewById(R.id.rl_main_add_device).performClick();
        DeviceSearchActivity search = next(main, DeviceSearchActivity.class).get();
        RecyclerView list = search.findViewById(R.id.rcv_devices);
        waitFor("both receivers listed", () -> list.getAdapter().getItemCount() == 3);
        return search;
    }

    /**
     * Connected state means the device entry shows the name and the remote-control button is
     * visible.
     */
    private static void assertMainShows(MainActivity main, String name) {
        assertEquals(name, ((TextView) main.findViewById(R.id.tv_main_device_entry)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_main_remote_entry).getVisibility());
    }

    /**
     * Measures and lays out the list at a fixed 1080x1920 size before each lookup, because
     * RecyclerView only creates view holders for laid-out rows and
     * findViewHolderForAdapterPosition returns null otherwise; laying out again also rebinds
     * changes such as the moved progress bar.
     */
    static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) item(list, position).findViewById(R.id.tv_device_name)).getText().toString();
    }
}
