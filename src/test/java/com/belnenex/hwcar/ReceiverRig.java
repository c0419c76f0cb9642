/*
 * Shared harness for the receiver tests. It starts ReceiverStandIn receivers on a random loopback
 * block, resets the app's preferences, and offers static helpers for finding screens, counting
 * received lines and toasts, and waiting. waitFor sets the pace everywhere: it polls a condition
 * and idles Robolectric's main looper between polls, so work that background connections post to
 * the main thread gets run. stop() is the teardown, and it disconnects the SDK before it shuts the
 * receivers.
 */
package com.belnenex.hwcar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.hwcar.tool.SpUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.receiver.ReceiverStandIn;

/**
 * Test support for the receiver jobs: stand-in receivers on a free loopback block (discovery on
 * .1, receivers from .2), a fresh app state, bounded waits that idle the main looper.
 */
final class ReceiverRig {
    final List<ReceiverStandIn> rx = new ArrayList<>();
    final Application app;

    /**
     * @param specs "name" or "name:password", one per receiver
     */
    ReceiverRig(Application app, String... specs) throws IOException {
        this.app = app;
        // Nulling SpUtil's cached handle keeps it from reusing the handle of an earlier test's
        // application.
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
        SpUtil.putBoolean(app, "privacy_key", true);
        // Points the update server at loopback port 1, which keeps update checks local.
        System.setProperty("belnenex.update.server", "http://127.0.0.1:1");
        Random random = new Random();
        for (int attempt = 0; attempt < 20 && rx.isEmpty(); attempt++) {
            String block = "127.0." + (100 + random.nextInt(150)) + ".";
            System.setProperty("belnenex.broadcast.ip", block + "1");
            try {
                for (int i = 0; i < specs.length; i++) {
                    String[] p = specs[i].split(":");
                    // A spec without a colon gets an empty password.
                    rx.add(ReceiverStandIn.start(p[0], p.length > 1 ? p[1] : "", block + (i + 2)));
                }
            } catch (BindException e) {
                // stop() also shuts any receiver already started in this block and empties rx, so
                // the loop tries a new block; after 20 failures the assertion below fails.
                stop();
            }
        }
        assertTrue("no free loopback block", !rx.isEmpty());
    }

    /**
     * The receiver is remembered as the last one, so the main screen reconnects to it at start.
     */
    ReceiverRig remember(ReceiverStandIn receiver) {
        SpUtil.putString(app, "deviceName", receiver.name());
        SpUtil.putString(app, "deviceIp", receiver.ip());
        return this;
    }

    void stop() {
        IDevice device = BelneNexAPI.init(app).device();
        // The SDK's connection is closed first, while the receiver it talks to is still up.
        if (device.getCurrentDevice() != null) {
            device.disconnectDevice(device.getCurrentDevice().getIpAddress());
        }
        for (ReceiverStandIn r : rx) {
            r.stop();
        }
        // Emptying the list means a second stop(), such as tearDown after a test already stopped,
        // has nothing left to stop.
        rx.clear();
    }

    static long count(ReceiverStandIn receiver, String prefix) {
        // Counts the received lines that start with the prefix, for example each GetAppList
        // request.
        return receiver.received().stream().filter(line -> line.startsWith(prefix)).count();
    }

    /**
     * Starts the activity the given one asked for last.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // A missing intent, or one for another screen, fails with that intent in the message;
        // setup then creates, starts and resumes the screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static int toasts(Application app, String text) {
        int count = 0;
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // A toast counts when any TextView in its view tree shows exactly the text.
            if (hasText(toast.getView(), text)) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // A view that is neither a TextView nor a ViewGroup, null included, never matches.
        return false;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // A ten-second budget, measured in wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each poll idles the main looper, then sleeps 20 ms so background threads can make
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        // The final idle runs whatever the last step posted to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
