/*
 * start must be called first: it runs the server on dir and swaps in a new client so that later
 * update calls reach that server. release then offers hwcar.apk from the same dir, and logged
 * searches Robolectric's captured log.
 */
package com.belnenex.hwcar;

import com.belnenex.update.BelneNexUpdate;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import standin.update.UpdateServer;

/**
 * Test support for the update jobs: the update stand-in on a free loopback port, named by the
 * belnenex.update.server setting to a fresh update client (as in a new process).
 */
final class UpdateRig {
    static UpdateServer start(File dir) throws Exception {
        UpdateServer server = new UpdateServer(0, dir);
        server.start();
        System.setProperty("belnenex.update.server", "http://127.0.0.1:" + server.getPort());
        // Replaces, by reflection, the client held in the static field of the nested Holder class,
        // so a client built by an earlier test is not reused.
        ReflectionHelpers.setStaticField(Class.forName(BelneNexUpdate.class.getName() + "$Holder"),
                "mBelneNexUpdate", new BelneNexUpdate(null));
        return server;
    }

    static void release(UpdateServer server, String appKey, int versionCode, File dir) throws IOException {
        server.setRelease(appKey, versionCode, "v1.1.316", "Faster casting", 0, new File(dir, "hwcar.apk"));
    }

    static boolean logged(String start) {
        // True when any captured message, under any tag, begins with start; nothing here clears
        // the log.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
    }
}
