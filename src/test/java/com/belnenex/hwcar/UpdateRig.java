package com.belnenex.hwcar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnenex.update.BelneNexUpdate;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.update.UpdateServer;

/**
 * Test support for the update jobs: the update stand-in on a free loopback port, named by the
 * belnenex.update.server setting to a fresh update client (as in a new process); bounded waits.
 */
final class UpdateRig {
    static UpdateServer start(File dir) throws Exception {
        UpdateServer server = new UpdateServer(0, dir);
        server.start();
        System.setProperty("belnenex.update.server", "http://127.0.0.1:" + server.getPort());
        ReflectionHelpers.setStaticField(Class.forName(BelneNexUpdate.class.getName() + "$Holder"),
                "mBelneNexUpdate", new BelneNexUpdate(null));
        return server;
    }

    static void release(UpdateServer server, String appKey, int versionCode, File dir) throws IOException {
        server.setRelease(appKey, versionCode, "v1.1.316", "Faster casting", 0, new File(dir, "hwcar.apk"));
    }

    static boolean logged(String start) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** Idles the main looper until done (at most 10 s), then lets posted results run. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
