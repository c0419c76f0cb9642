/*
 * Drives MainActivity under Robolectric through the privacy consent gate. A first start shows the
 * consent dialog, and agreeing stores privacy_key in the "config" preferences and reveals the main
 * screen in its no-device state. Declining finishes the activity, and once consent is stored a
 * double back press exits. Each test starts from a reset SpUtil cache so the stored flag is read
 * from the current test's application.
 */
package com.belnenex.hwcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class J1ConsentMainTest {

    @Before
    public void setUp() {
        // SpUtil keeps the first SharedPreferences it saw in a static field.
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
    }

    /**
     * Reads the flag straight from the "config" preferences file rather than through SpUtil, so
     * the assertion checks what was really written to storage, with false when the key is missing.
     */
    private static boolean privacyAgreed() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("privacy_key", false);
    }

    @Test
    public void agreeStoresConsentAndSetsUpMainScreenThenSecondStartSkipsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.tv_dialog_privacy_msg);
        assertEquals(activity.getString(R.string.tv_privacy_agreement), message.getText().toString());

        dialog.findViewById(R.id.diglog_privacy_yes).performClick();
        // Runs queued main-looper work so the dialog dismissal and the screen setup that follow
        // the click have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(privacyAgreed());
        // With consent given but no device connected, each feature shows its warning text while
        // its entry button stays invisible, and the device entry offers to add a device.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_main_remote_warning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_main_mirror_car2phone_warning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_main_mirror_phone2car_warning).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_main_remote_entry).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_main_mirror_car2phone_entry).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_main_mirror_phone2car_entry).getVisibility());
        assertEquals(activity.getString(R.string.main_add_device),
                ((TextView) activity.findViewById(R.id.tv_main_device_entry)).getText().toString());

        // Clearing the recorded dialogs makes the null check below see only what a second, fresh
        // start shows; the flag stored by the first start is what keeps the dialog away.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineFinishesMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No looper idle is needed here: the activity is already finishing right after the click,
        // and no consent is stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_no).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(privacyAgreed());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // Consent is stored up front so no dialog stands in front of the key handling.
        SpUtil.putBoolean(RuntimeEnvironment.getApplication(), "privacy_key", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the exit hint toast; a second press inside the window
        // finishes the activity, and both presses here come back to back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
