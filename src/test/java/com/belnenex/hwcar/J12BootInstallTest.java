/*
 * Exercises the app's silent-install bookkeeping under Robolectric. Apk paths are kept in the
 * default preferences as "package:path" entries under silent_install_paths, with
 * silent_install_paths2 used in the last test. They are checked against the installed version on
 * boot or on the check-install broadcast. A silent release found by the update check is either
 * stored for the next boot or installed at once. The installer's answer is faked by sending to the
 * status receiver of the committed session, read from the shadow PackageInstaller's private
 * sessions map. Because the work runs off the test thread, results are polled with waitFor.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static com.belnenex.hwcar.UpdateRig.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.preference.PreferenceManager;

import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.update.BelneNexUpdate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class J12BootInstallTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by silentRelease, so it stays null in the boot-entry test; tearDown checks for that
     * before stopping it.
     */
    private UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** A copy of the app's own package (aapt's apk of the manifest: version 20240315). */
    private File apk(String name) throws Exception {
        // Reads the unit-test config properties on the classpath; its android_resource_apk entry
        // is the path of the app's packaged apk, so every copy carries the app's own package name
        // and version.
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File copy = new File(tmp.getRoot(), name);
        // Files.copy fails if the target already exists, so each name can be used only once per
        // test.
        Files.copy(Paths.get(config.getProperty("android_resource_apk")), copy.toPath());
        return copy;
    }

    @Test
    public void storedEntriesAreVersionCheckedAndInstalled() throws Exception {
        // The shadow's mutable PackageInfo lets the test lower the installed versionCode later
        // without installing anything.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        File same = apk("same.apk");
        File newer = apk("newer.apk");
        // Two entries: a well-formed one for this app pointing at an apk of equal version, and one
        // for another package with a third colon-separated field; commit writes synchronously so
        // the receiver sees both.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("silent_install_paths", new HashSet<>(Arrays.asList(
                app.getPackageName() + ":" + same, "com.example.x:" + newer + ":x"))).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Equal versions delete the apk; the entry of another shape is dropped, not installed.
        waitFor("same version deleted", () -> !same.exists());
        assertEquals(0, sessions().size());
        // Once processed, the key is removed altogether rather than left holding an empty set.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("silent_install_paths", null));

        // One below the apk's version code, so the same apk now counts as newer and goes to the
        // installer.
        installed.versionCode = 20240314;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("silent_install_paths", new HashSet<>(Arrays.asList(
                app.getPackageName() + ":" + newer))).commit();
        // The app's own check action runs the same processing as the boot broadcast.
        app.sendBroadcast(new Intent("com.belnenex.update.action.CHECK_INSTALL_PATHS"));
        // The system's installer reports its result to the session's status receiver.
        installerStatus().send(0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS),
                null, null, null, null, null);
        // The apk is deleted only after the success status reaches the receiver.
        waitFor("installed apk deleted", () -> !newer.exists());
        // The committed session is the installer's: install does not abandon it.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void silentReleaseWhileTheAppRunsIsStoredForTheBoot() throws Exception {
        // A task whose top activity is MainActivity makes the app appear to be running in the
        // foreground.
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // An entry of another package is already stored, so the app must add its own entry to the
        // existing set.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("silent_install_paths", Collections.singleton("com.example.other:/x.apk")).commit();
        silentRelease();
        // The update library logs notifyResult once the check is over, so the session count below
        // is read only after the decision is made.
        waitFor("update result", () -> logged("********** notifyResult(" + app.getPackageName()));
        // Nothing is installed over the running app; its entry is on disk for the next boot.
        assertEquals(0, sessions().size());
        // The preferences file is read from disk, proving the entry was persisted and not only
        // held in memory.
        File stored = app.getSharedPreferencesPath(PreferenceManager.getDefaultSharedPreferencesName(app));
        waitFor("entry on disk", () -> stored.isFile() && read(stored).contains(app.getPackageName() + ":"));
    }

    @Test
    public void silentReleaseInstallsAndWaitsForTheUsersConfirmation() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        Set<String> other = Collections.singleton("com.example.other:/x.apk");
        // An older silent release of this app is still listed in the second set.
        sp.edit().putStringSet("silent_install_paths", other)
                .putStringSet("silent_install_paths2", Collections.singleton(app.getPackageName() + ":/old.apk")).commit();
        silentRelease();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carrying EXTRA_INTENT is how the installer asks for
        // confirmation; the app is expected to start that Intent.
        installerStatus().send(0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null, null, null, null);
        // Both sets lose this app's entries once the user is asked, while the other package's
        // entry stays in the first set.
        waitFor("this app's entries removed", () -> sp.getStringSet("silent_install_paths2", null) == null);
        assertEquals(other, sp.getStringSet("silent_install_paths", null));
        // The user is asked, and the session stays open for the answer.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // The session is still in the map: it is neither abandoned nor closed while the answer is
        // awaited.
        assertEquals(1, sessions().size());
    }

    /** The update check at start finds a silent release (flag 4) of this app. */
    private void silentRelease() throws Exception {
        // newFolder fails on a second call with the same name, so silentRelease can run only once
        // per test.
        File dir = tmp.newFolder("server");
        server = UpdateRig.start(dir);
        // Flag 4 marks the release silent, and its version code is above the app's, so it counts
        // as an update.
        server.setRelease(UpdateServer.APP_KEY, 20240316, "v1.1.316", "Faster casting", 4, new File(dir, "hwcar.apk"));
        // Starts the same check the app runs at start; it works asynchronously, so callers wait on
        // its effects.
        BelneNexUpdate.getDefault().autoUpdate(app, 0, null);
    }

    private Map<Integer, PackageInstaller.Session> sessions() {
        // Returns the shadow's own private map, so later calls see sessions created in the
        // meantime.
        return ReflectionHelpers.getField(shadowOf(app.getPackageManager().getPackageInstaller()), "sessions");
    }

    /** Waits for the install's session to be committed and gives its status receiver. */
    private IIntentSender installerStatus() {
        // A session counts as committed once its shadow holds the statusReceiver IntentSender
        // given at commit.
        waitFor("install session", () -> sessions().size() == 1
                && ReflectionHelpers.getField(Shadow.extract(sessions().values().iterator().next()), "statusReceiver") != null);
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(sessions().values().iterator().next()), "statusReceiver");
        // getTarget gives the IIntentSender behind the IntentSender, whose send delivers a status
        // Intent as the system installer would.
        return ReflectionHelpers.callInstanceMethod(status, "getTarget");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // Turns the checked IOException into a test failure so read can be called inside a
            // waitFor lambda.
            throw new AssertionError(e);
        }
    }
}
