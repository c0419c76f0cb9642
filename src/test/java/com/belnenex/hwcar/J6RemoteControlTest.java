/*
 * Drives the remote-control screen against one remembered receiver. It checks that buttons,
 * touchpad taps, typed text and the picture-mode button each arrive at the receiver in order, and
 * that a mode change reported by the receiver updates the screen. MirrorConstants.carPicMode is a
 * static shared across tests, so it is set to 1 both before and after. Vibration is switched off
 * in the settings, and the end of the test checks the vibrator stayed idle.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.next;
import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnenex.hwcar.tool.BelneNexUtil;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.hwcar.ui.activity.RemoteControlActivity;
import com.belnenex.mirror.MirrorConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.receiver.ReceiverStandIn;

/**
 * J6: every control of the remote reaches the receiver as its key code or text.
 */
@RunWith(RobolectricTestRunner.class)
public class J6RemoteControlTest {
    private Application app;
    private ReceiverRig rig;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MirrorConstants.carPicMode = 1;
        rig = new ReceiverRig(app, "Car-A");
        rig.remember(rig.rx.get(0));
        SpUtil.putBoolean(app, "belnenex_enable_vibrate", false);
    }

    @After
    public void tearDown() {
        rig.stop();
        MirrorConstants.carPicMode = 1;
    }

    @Test
    public void buttonsTouchpadTextAndPictureModeReachReceiver() {
        ReceiverStandIn carA = rig.rx.get(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The remote entry is used only after the receiver has the client's name, so its keys go
        // over a live connection.
        waitFor("connected", () -> carA.clientName() != null);
        main.findViewById(R.id.btn_main_remote_entry).performClick();
        RemoteControlActivity remote = next(main, RemoteControlActivity.class).get();

        for (int id : new int[]{R.id.btn_remote_back, R.id.btn_remote_home, R.id.btn_remote_menu, R.id.btn_remote_power,
                R.id.btn_remote_vol_up, R.id.btn_remote_vol_down, R.id.btn_remote_vol_mute}) {
            remote.findViewById(id).performClick();
        }
        View pad = remote.findViewById(R.id.rl_remote_touchpad);
        // The pad is measured at 312 by 312 so taps near the top, bottom, left and right edges and
        // at the centre fall in distinct areas.
        pad.measure(View.MeasureSpec.makeMeasureSpec(312, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(312, View.MeasureSpec.EXACTLY));
        tap(pad, 156, 30);
        tap(pad, 156, 290);
        tap(pad, 30, 156);
        tap(pad, 290, 156);
        tap(pad, 156, 156);
        TextView keyboard = remote.findViewById(R.id.et_remote_keyboard);
        keyboard.setText("ab");
        keyboard.onEditorAction(EditorInfo.IME_ACTION_GO);
        remote.findViewById(R.id.btn_remote_picmode).performClick();

        // Expected codes in click order: the seven buttons, then the five taps (top, bottom, left,
        // right, centre) as Android's DPAD up, down, left, right and centre codes, then two more
        // from the keyboard's go action and the picture-mode button.
        List<String> keys = Arrays.asList("4", "3", "82", "1103", "24", "25", "164", "19", "20", "21", "22", "23",
                "66", "705");
        // Waiting for at least as many codes as expected, then comparing whole lists, also catches
        // extra or reordered keys.
        waitFor("all keys", () -> codes(carA).size() >= keys.size());
        assertEquals(keys, codes(carA));
        assertEquals(1, ReceiverRig.count(carA, "InputText mode=0 count=0 text=ab"));
        // One click from mode 1 leaves the receiver at mode 2, which the screen labels standard.
        assertEquals(2, carA.picMode());
        assertEquals(remote.getString(R.string.remote_mode_standard), text(remote, R.id.tv_pic_mode));

        // the heartbeat reports the receiver's mode
        MirrorConstants.carPicMode = 3;
        // Setting the static mode to 3 and firing the change notice mirrors what the heartbeat
        // reports; the label and button icon then switch to the far mode.
        BelneNexUtil.carPicModeChanged();
        assertEquals(remote.getString(R.string.remote_mode_far), text(remote, R.id.tv_pic_mode));
        ImageButton mode = remote.findViewById(R.id.btn_remote_picmode);
        assertEquals(R.drawable.ic_remote_pic_far, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, sharing the down time, which the pad
     * handles as one tap.
     */
    private static void tap(View pad, float x, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Collects, in arrival order, the value after the "Key code=" prefix of each received key
     * line; other lines are skipped.
     */
    private static List<String> codes(ReceiverStandIn rx) {
        List<String> codes = new ArrayList<>();
        for (String line : rx.received()) {
            if (line.startsWith("Key code=")) {
                codes.add(line.substring("Key code=".length()));
            }
        }
        return codes;
    }

    private static String text(RemoteControlActivity remote, int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }
}
