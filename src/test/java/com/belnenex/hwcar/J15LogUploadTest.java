/*
 * Uploads a log file through the update library to an UpdateServer started fresh for each test,
 * with the test itself as the Callback. onResult and onError store the outcome in a volatile field
 * that waitFor polls from the test thread. The server keeps each upload in a numbered folder
 * holding the file and its fields.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import com.belnenex.update.BelneNexUpdate;
import com.belnenex.update.Callback;
import com.belnenex.update.ServerInfo;
import com.belnenex.update.UpdateException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class J15LogUploadTest implements Callback {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    /**
     * Holds either a ServerInfo or an UpdateException; each test casts it to the kind it expects,
     * so the other kind fails with a ClassCastException.
     */
    private volatile Object result;

    @Override
    public void onResult(ServerInfo info) {
        result = info;
    }

    @Override
    public void onError(UpdateException e) {
        result = e;
    }

    @Before
    public void setUp() throws Exception {
        server = UpdateRig.start(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logFileAndClientFieldsReachTheServer() throws Exception {
        byte[] log = "E/cast: encoder stalled\n".getBytes();
        File file = tmp.newFile("cast.log");
        Files.write(file.toPath(), log);
        BelneNexUpdate.getDefault().uploadLog(app, file, "cast stalls", this);
        waitFor("upload result", () -> result != null);
        assertEquals(0, ((ServerInfo) result).getCode());

        // The first upload is stored in folder "1", and the file keeps its own name there.
        File stored = new File(server.getLogsDir(), "1");
        assertArrayEquals(log, Files.readAllBytes(new File(stored, "cast.log").toPath()));
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(stored, "fields.properties"))) {
            fields.load(in);
        }
        assertEquals(UpdateServer.APP_KEY, fields.getProperty("appKey"));
        assertEquals("cast stalls", fields.getProperty("desc"));
        assertEquals("20240315", fields.getProperty("versionCode"));
        assertEquals(Build.MODEL, fields.getProperty("model"));
        // Eight fields in all, the four checked here among them, so an extra or missing field
        // fails the test.
        assertEquals(8, fields.size());
    }

    @Test
    public void missingLogFileIsRefused() throws Exception {
        BelneNexUpdate.getDefault().uploadLog(app, new File(tmp.getRoot(), "none.log"), null, this);
        waitFor("upload result", () -> result != null);
        // A file that does not exist ends in onError with this message.
        assertEquals("Log File Invalid!", ((UpdateException) result).getErrorMessage());
    }
}
