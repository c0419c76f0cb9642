/*
 * Casts the phone's screen and media audio to a ReceiverStandIn the way a user would: grant
 * permissions, accept capture consent, run MirrorScreenCaptureService, set the volume with the
 * slider, pause and resume with the float button, and disconnect. This file supplies the platform
 * parts Robolectric lacks. playMediaAudio lets the playback capture register, paces the reads, and
 * feeds an AAC encoder that logs its input sizes. consentResult builds a consent result whose
 * projection token records every call the app makes on it. CastSink reports what reached the
 * receiver. State in shadows, MirrorConstants and CastStateListener outlives a single test, so
 * tearDown resets it.
 */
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
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belnenex.hwcar.receiver.CastStateListener;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.mirror.MirrorConstants;
import com.belnenex.mirror.MirrorScreenCaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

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
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the app asked of the capture token the consent handed out. */
    private final List<String> projectionCalls = new CopyOnWriteArrayList<>();
    /** PCM bytes the AAC encoder got per frame. */
    private final List<Integer> pcmSizes = new CopyOnWriteArrayList<>();
    private ReceiverRig rig;

    @After
    public void tearDown() {
        // The audio source and codecs are registered on Robolectric's shadows through static
        // calls, so they are cleared before the next test.
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
        // the process-wide listener registers on the next test's application again
        ReflectionHelpers.setField(CastStateListener.getSingleton(), "registered", false);
        if (rig != null) {
            rig.stop();
        }
    }

    @Test
    public void castsThePhoneToTheReceiver() throws Exception {
        rig = new ReceiverRig(app, "Car-Cast");
        ReceiverStandIn rx = rig.rx.get(0);
        rig.remember(rx);
        // Set up before any cast starts, because the capture service uses the audio service, the
        // record source and the encoder once it streams.
        playMediaAudio();
        // Overlays must be allowed for the service to add its float button window, which the pause
        // step needs later.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cast = a.findViewById(R.id.btn_main_mirror_phone2car_entry);
        // The cast entry becomes visible only once MainActivity has reconnected to the remembered
        // receiver.
        waitFor("reconnect", () -> cast.getVisibility() == View.VISIBLE);

        // "phone to car" asks for the permissions first; the user grants them
        cast.performClick();
        ShadowActivity sa = shadowOf(a);
        // Robolectric shows no dialog, so the user's answer is played by granting the requested
        // permissions in the shadow app and then calling onRequestPermissionsResult by hand.
        ShadowActivity.PermissionsRequest ask = sa.getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        int[] granted = new int[ask.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);

        // then the capture consent, which the user accepts: the system hands back its token
        Intent consent = sa.getNextStartedActivityForResult().intent;
        MediaProjectionManager mpm = app.getSystemService(MediaProjectionManager.class);
        // Comparing components confirms that the app launched the system's screen-capture consent
        // screen.
        assertEquals(mpm.createScreenCaptureIntent().getComponent(), consent.getComponent());
        sa.receiveResult(consent, Activity.RESULT_OK, consentResult());

        // the result starts the capture service in the foreground
        Intent start;
        // Other services may have been started first, so queued starts are skipped until the
        // capture service's own; the loop stops at null if there is none.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !MirrorScreenCaptureService.class.getName().equals(start.getComponent().getClassName()));
        assertNotNull(start);
        ServiceController<MirrorScreenCaptureService> sc =
                Robolectric.buildService(MirrorScreenCaptureService.class, start).create().startCommand(0, 1);
        MirrorScreenCaptureService service = sc.get();
        // The service must post a foreground notification, and a "start" call on the token shows
        // that the app started the projection.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(projectionCalls.contains("start"));

        // the stand-in sees the stream start with the encoder's size and the encoded audio; the
        // panel shows. Robolectric's encoder input surface draws nothing, so no video frame follows.
        View panel = a.findViewById(R.id.vg_main_mirroring);
        // Exactly one start frame is expected; a second would mean the stream started twice.
        waitFor("stream start", () -> CastSink.frameCount(MirrorConstants.HEADER_TYPE_STARTMIRROR) == 1);
        waitFor("panel", () -> panel.getVisibility() == View.VISIBLE);
        assertTrue(CastSink.getWidth() > 0 && CastSink.getHeight() > 0);
        waitFor("audio", () -> CastSink.audioPacketCount() > 5);
        // 1764 bytes are 441 frames times 2 channels times 2 bytes; the matching 48 kHz read is
        // 480 frames, or 1920 bytes.
        assertEquals(1764, (int) pcmSizes.get(0)); // 10 ms of 44.1 kHz stereo from 10 ms at 48 kHz
        // The main container hides while the mirroring panel shows.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.csl_main_container).getVisibility());

        // releasing the slider at 20 sets the receiver's volume
        View slider = a.findViewById(R.id.sb_cast_volume);
        // The slider value grows upward from the bottom padding to 30 at the top padding, so y
        // sits that fraction up the track: with height 300 and no padding, 300 - 300 * 20 / 30 =
        // 100.
        float y = slider.getHeight() - slider.getPaddingBottom()
                - (slider.getHeight() - slider.getPaddingTop() - slider.getPaddingBottom()) * 20f / 30f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        // A press and release at the same point must leave the receiver at 20.
        waitFor("volume 20", () -> rx.volume() == 20);

        // stop-cast pauses; the float button, shown as overlays are allowed, resumes
        a.findViewById(R.id.btn_main_stop_cast).performClick();
        waitFor("pause", () -> MirrorConstants.pauseCast);
        View floatButton = floatButton(service);
        assertNotNull(floatButton);
        now = SystemClock.uptimeMillis();
        floatButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The release comes 50 ms after the press, at the same point, so the float button gets a
        // short press, which must resume the cast.
        floatButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor("resume", () -> !MirrorConstants.pauseCast);

        // disconnect from the device menu stops the cast; the panel goes
        a.findViewById(R.id.tv_main_device_entry).performClick();
        a.findViewById(R.id.btn_menu_disconnect).performClick();
        // Robolectric only marks stopSelf, so the service is destroyed by hand, which runs its
        // teardown before the panel and stop-frame checks.
        waitFor("service stop", () -> shadowOf(service).isStoppedBySelf());
        sc.destroy();
        waitFor("panel gone", () -> panel.getVisibility() != View.VISIBLE);
        waitFor("stream stop", () -> CastSink.frameCount(MirrorConstants.HEADER_TYPE_STOPMIRROR) == 1);
        // A "stop" call on the token means the app ended the projection, and the disconnect must
        // also leave pauseCast false.
        assertTrue(projectionCalls.contains("stop"));
        assertFalse(MirrorConstants.pauseCast);
    }

    @Test
    public void castingAgainAfterAPausedCastShowsTheCastingButton() throws Exception {
        rig = new ReceiverRig(app, "Car-Cast");
        rig.remember(rig.rx.get(0));
        playMediaAudio();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("reconnect", () -> a.findViewById(R.id.btn_main_mirror_phone2car_entry).getVisibility() == View.VISIBLE);
        // The start intent is built by hand from the result code and the consent result, which
        // skips the permission and consent steps the first test covers.
        Intent start = new Intent(app, MirrorScreenCaptureService.class)
                .putExtra("code", Activity.RESULT_OK).putExtra("data", consentResult());

        // a cast that the user pauses, and that then ends
        ServiceController<MirrorScreenCaptureService> first =
                Robolectric.buildService(MirrorScreenCaptureService.class, start).create().startCommand(0, 1);
        // The float button may not exist right after startCommand, so the test waits for it before
        // pausing.
        waitFor("button", () -> floatButton(first.get()) != null);
        a.findViewById(R.id.btn_main_stop_cast).performClick();
        waitFor("pause", () -> MirrorConstants.pauseCast);
        // This ends the cast while it is still paused.
        first.destroy();

        // the next cast runs, and its button says so
        ServiceController<MirrorScreenCaptureService> again =
                Robolectric.buildService(MirrorScreenCaptureService.class, start).create().startCommand(0, 2);
        waitFor("button again", () -> floatButton(again.get()) != null);
        View icon = floatButton(again.get()).findViewById(com.belnenex.lib.R.id.belnenex_iv_float_win);
        // The new cast's button must show ic_mirror_off even though the previous cast ended
        // paused.
        assertEquals(com.belnenex.lib.R.drawable.ic_mirror_off, shadowOf(icon.getBackground()).getCreatedFromResId());
        again.destroy();
    }

    /** The cast's float button among the overlay windows, or null. */
    private static View floatButton(MirrorScreenCaptureService service) {
        // Robolectric's window manager shadow lists the views added through it, which is where the
        // service's overlay windows end up.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews()) {
            if (v.findViewById(com.belnenex.lib.R.id.belnenex_iv_float_win) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Media plays: the system's audio service grants the playback capture (Robolectric's refuses
     * every audio policy), the capture delivers 10 ms of silence per read, and an AAC encoder
     * stand-in puts out a short frame per input.
     */
    private void playMediaAudio() {
        // The real audio service is kept so that every other call can be forwarded to it.
        Object audioService = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        // Replacing the cached static sService routes every AudioManager call through the proxy.
        // Only registerAudioPolicy is answered here, with a non-null value; every other call goes
        // to the real service.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IAudioService.class}, (p, m, args) ->
                        m.getName().equals("registerAudioPolicy") ? "j9-capture" : m.invoke(audioService, args)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The 10 ms sleep paces reads like a live capture; if the thread is
                    // interrupted, the read returns 0 bytes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // The full requested size is reported as read, and the buffer is left untouched.
                return sizeInBytes;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    // Records each frame's input size, which castsThePhoneToTheReceiver checks
                    // against 1764.
                    pcmSizes.add(in.remaining());
                    // One output byte for every eight input bytes, so 1764 bytes in gives 220
                    // bytes out.
                    out.put(new byte[in.remaining() / 8]);
                    // Moving the position to the limit marks the whole input as consumed.
                    in.position(in.limit());
                }));
    }

    /**
     * The consent screen's answer: the projection token as the system puts it in the result.
     */
    private Intent consentResult() {
        // IMediaProjection.Stub.asInterface returns whatever queryLocalInterface gives, so the app
        // works directly on the proxy rather than calling through the binder.
        Binder token = new Binder() {
            final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                        // Every method name is logged, and this is where the start and stop checks
                        // look.
                        projectionCalls.add(m.getName());
                        // Methods that return a boolean always answer true.
                        if (m.getReturnType() == boolean.class) {
                            return true;
                        }
                        if (m.getReturnType() == int.class) {
                            // An int method with one Integer argument returns that argument, so a
                            // call given 5 returns 5; every other int method returns 0.
                            return args != null && args.length == 1 && args[0] instanceof Integer ? args[0] : 0;
                        }
                        // A lambda's this is the enclosing instance, here the anonymous Binder, so
                        // asBinder hands back the token itself; all other methods return null.
                        return m.getName().equals("asBinder") ? this : null;
                    });

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Bundle extras = new Bundle();
        // The token is stored under the extra key that MediaProjectionManager reads when it builds
        // a projection from the consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }
}
