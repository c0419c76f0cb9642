package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class J12BootInstallTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A copy of the app's own package (aapt's apk of the manifest: version 20240315). */
    private File apk(String name) throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File copy = new File(tmp.getRoot(), name);
        Files.copy(Paths.get(config.getProperty("android_resource_apk")), copy.toPath());
        return copy;
    }

    @Test
    public void storedEntriesAreVersionCheckedAndInstalled() throws Exception {
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        ShadowPackageInstaller installer = shadowOf(app.getPackageManager().getPackageInstaller());
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(installer, "sessions");
        File same = apk("same.apk");
        File newer = apk("newer.apk");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("silent_install_paths", new HashSet<>(Arrays.asList(
                app.getPackageName() + ":" + same, "com.example.x:" + newer + ":x"))).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Equal versions delete the apk; the entry of another shape is dropped, not installed.
        waitFor("same version deleted", () -> !same.exists());
        assertEquals(0, sessions.size());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("silent_install_paths", null));

        installed.versionCode = 20240314;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("silent_install_paths", new HashSet<>(Arrays.asList(
                app.getPackageName() + ":" + newer))).commit();
        app.sendBroadcast(new Intent("com.belnenex.update.action.CHECK_INSTALL_PATHS"));
        waitFor("install session", () -> sessions.size() == 1
                && ReflectionHelpers.getField(Shadow.extract(sessions.values().iterator().next()), "statusReceiver") != null);
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(sessions.values().iterator().next()), "statusReceiver");
        // The system's installer reports its result to the session's status receiver.
        ((IIntentSender) ReflectionHelpers.callInstanceMethod(status, "getTarget")).send(0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null, null, null, null);
        waitFor("installed apk deleted", () -> !newer.exists());
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
