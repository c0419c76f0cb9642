package com.belnenex.hwcar;

import static com.belnenex.hwcar.UpdateRig.logged;
import static com.belnenex.hwcar.UpdateRig.release;
import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.AboutActivity;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.update.UpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class J11AboutUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        server = UpdateRig.start(tmp.getRoot());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AboutActivity clickUpdate(AboutActivity about) {
        if (about == null) {
            about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        }
        about.findViewById(R.id.tv_about_update).performClick();
        return about;
    }

    private UpdateActivity updateActivityStarted() {
        waitFor("UpdateActivity started", () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && UpdateActivity.class.getName().equals(i.getComponent().getClassName());
        });
        return Robolectric.buildActivity(UpdateActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newerReleaseShowsDialogUpdateActivityDownloadsAndOpensInstaller() throws Exception {
        release(server, UpdateServer.APP_KEY, 20240316, tmp.getRoot());
        clickUpdate(null);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        UpdateActivity update = updateActivityStarted();
        assertTrue(text(update, com.belnenex.update.R.id.tv_update_version_info).contains("v1.1.316"));
        assertTrue(text(update, com.belnenex.update.R.id.tv_update_info).contains("Faster casting"));
        update.findViewById(com.belnenex.update.R.id.btn_update_ok).performClick();

        // Installs from unknown sources are not allowed yet: that screen comes first.
        ShadowActivity shadow = shadowOf(update);
        // UpdateActivity's own start is on record too: wait for the settings screen itself.
        waitFor("unknown-sources screen", () -> shadow.peekNextStartedActivityForResult() != null
                && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(shadow.peekNextStartedActivityForResult().intent.getAction()));
        assertEquals(100, ((ProgressBar) update.findViewById(com.belnenex.update.R.id.pb_update_progress)).getProgress());
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.belnenex.hwcar.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(update.isFinishing());
    }

    @Test
    public void noNewerReleaseShowsNothingAndErrorsShowAlreadyNewest() throws Exception {
        release(server, UpdateServer.APP_KEY, 20240315, tmp.getRoot());
        AboutActivity about = clickUpdate(null);
        waitFor("server response", () -> logged("serverResponse"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        String newest = app.getString(R.string.about_update_already_newest);
        release(server, "ffffffffffffffffffffffffffffffff", 20240316, tmp.getRoot());
        clickUpdate(about);
        waitFor("already newest", () -> newest.equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        server.stop();
        clickUpdate(about);
        waitFor("already newest", () -> newest.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkAtStartOpensUpdate() throws Exception {
        release(server, UpdateServer.APP_KEY, 20240316, tmp.getRoot());
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
        SpUtil.putBoolean(app, "privacy_key", true);
        Robolectric.buildActivity(MainActivity.class).setup();

        UpdateActivity update = updateActivityStarted();
        assertTrue(text(update, com.belnenex.update.R.id.tv_update_version_info).contains("v1.1.316"));
    }
}
