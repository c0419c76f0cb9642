package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.mirror.MirrorConstants;
import com.belnenex.mirror.MirrorScreenCaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.receiver.CastSink;
import standin.receiver.ReceiverStandIn;

/**
 * J9: the phone's screen cast to the receiver stand-in, played as the user: permissions, capture
 * consent, the mirroring panel, volume, stop-cast and disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class J9CastTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /** What the app asked of the capture token the consent handed out. */
    private final List<String> projectionCalls = new CopyOnWriteArrayList<>();
    private ReceiverRig rig;

    @After
    public void tearDown() {
        if (rig != null) {
            rig.stop();
        }
    }

    @Test
    public void castsThePhoneToTheReceiver() throws Exception {
        rig = new ReceiverRig(app, "Car-Cast");
        ReceiverStandIn rx = rig.rx.get(0);
        rig.remember(rx);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cast = a.findViewById(R.id.btn_main_mirror_phone2car_entry);
        waitFor("reconnect", () -> cast.getVisibility() == View.VISIBLE);

        // "phone to car" asks for the permissions first; the user grants them
        cast.performClick();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest ask = sa.getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        int[] granted = new int[ask.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);

        // then the capture consent, which the user accepts: the system hands back its token
        Intent consent = sa.getNextStartedActivityForResult().intent;
        MediaProjectionManager mpm = app.getSystemService(MediaProjectionManager.class);
        assertEquals(mpm.createScreenCaptureIntent().getComponent(), consent.getComponent());
        sa.receiveResult(consent, Activity.RESULT_OK, consentResult());

        // the result starts the capture service in the foreground
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MirrorScreenCaptureService.class.getName(), start.getComponent().getClassName());
        ServiceController<MirrorScreenCaptureService> sc =
                Robolectric.buildService(MirrorScreenCaptureService.class, start).create().startCommand(0, 1);
        MirrorScreenCaptureService service = sc.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(projectionCalls.contains("start"));

        // the stand-in sees the stream start with the encoder's size; the panel shows
        View panel = a.findViewById(R.id.vg_main_mirroring);
        waitFor("stream start", () -> CastSink.frameCount(CastSink.TYPE_START) == 1);
        waitFor("panel", () -> panel.getVisibility() == View.VISIBLE);
        assertTrue(CastSink.getWidth() > 0 && CastSink.getHeight() > 0);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.csl_main_container).getVisibility());

        // releasing the slider at 20 sets the receiver's volume
        View slider = a.findViewById(R.id.sb_cast_volume);
        float y = slider.getHeight() - slider.getHeight() * 20f / 30f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        waitFor("volume 20", () -> rx.volume() == 20);

        // stop-cast pauses, a second tap resumes
        View stopCast = a.findViewById(R.id.btn_main_stop_cast);
        stopCast.performClick();
        waitFor("pause", () -> MirrorConstants.pauseCast);
        stopCast.performClick();
        waitFor("resume", () -> !MirrorConstants.pauseCast);

        // disconnect from the device menu stops the cast; the panel goes
        a.findViewById(R.id.tv_main_device_entry).performClick();
        a.findViewById(R.id.btn_menu_disconnect).performClick();
        waitFor("service stop", () -> shadowOf(service).isStoppedBySelf());
        sc.destroy();
        waitFor("panel gone", () -> panel.getVisibility() != View.VISIBLE);
        waitFor("stream stop", () -> CastSink.frameCount(CastSink.TYPE_STOP) == 1);
        assertTrue(projectionCalls.contains("stop"));
        assertFalse(MirrorConstants.pauseCast);
    }

    /**
     * The consent screen's answer: the projection token as the system puts it in the result.
     */
    private Intent consentResult() {
        Binder token = new Binder() {
            final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                        projectionCalls.add(m.getName());
                        if (m.getReturnType() == boolean.class) {
                            return true;
                        }
                        if (m.getReturnType() == int.class) {
                            return args != null && args.length == 1 && args[0] instanceof Integer ? args[0] : 0;
                        }
                        return m.getName().equals("asBinder") ? this : null;
                    });

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }
}
