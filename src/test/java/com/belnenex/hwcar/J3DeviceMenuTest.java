/*
 * Checks the main screen's device menu with two receivers, Car-A remembered so the start
 * reconnects to it. Tapping the device entry opens a menu naming the connected receiver and the
 * alternative, and its items switch to the alternative, open the search screen and disconnect. The
 * waits at the start matter, since the menu can only name an alternative once the view model's
 * device list holds both receivers.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.next;
import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.belnenex.hwcar.ui.activity.DeviceSearchActivity;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.hwcar.viewmodel.MainViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.receiver.ReceiverStandIn;

/**
 * J3: the device menu of the main screen switches, disconnects and searches.
 */
@RunWith(RobolectricTestRunner.class)
public class J3DeviceMenuTest {
    private ReceiverRig rig;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        rig = new ReceiverRig(app, "Car-A", "Car-B");
        rig.remember(rig.rx.get(0));
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void menuSwitchesToAlternativeSearchesAndDisconnects() {
        ReceiverStandIn carA = rig.rx.get(0);
        ReceiverStandIn carB = rig.rx.get(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same MainViewModel instance the activity uses, reached through the activity as its
        // ViewModelStoreOwner, so its device list can be polled.
        MainViewModel model = new ViewModelProvider(main).get(MainViewModel.class);
        waitFor("reconnected", carA::hasClient);
        waitFor("both found", () -> model.getDevices().getValue() != null && model.getDevices().getValue().size() == 2);
        TextView entry = main.findViewById(R.id.tv_main_device_entry);
        waitFor("shown connected", () -> "Car-A".contentEquals(entry.getText()));

        entry.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.vg_main_pop_device_menu).getVisibility());
        assertEquals("Car-A", text(main, R.id.tv_menu_connected_rx));
        assertEquals("Car-B", text(main, R.id.tv_menu_rx_alternative));
        main.findViewById(R.id.tv_menu_rx_alternative).performClick();
        // Switching connects Car-B and drops Car-A; both are waited for before the entry text is
        // checked.
        waitFor("switched", () -> carB.clientName() != null && !carA.hasClient());
        assertEquals("Car-B", entry.getText().toString());

        entry.performClick();
        main.findViewById(R.id.tv_menu_search_more).performClick();
        // Only checks that the search screen was started; the test carries on with the main
        // screen.
        next(main, DeviceSearchActivity.class);

        entry.performClick();
        main.findViewById(R.id.btn_menu_disconnect).performClick();
        waitFor("disconnected", () -> !carB.hasClient());
        // After disconnecting, the main screen falls back to its no-device state: add-device text,
        // hidden remote button and visible warning.
        assertEquals(main.getString(R.string.main_add_device), entry.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_main_remote_entry).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_main_remote_warning).getVisibility());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
