/*
 * Plays the receiver's screen on the phone through MirrorNoteActivityV2 against a ReceiverStandIn,
 * and checks what the screen sends back. connect() starts the receiver, registers a video decoder
 * that records every buffer it gets, and connects the SDK. open() and close() bracket each screen
 * with the surface callbacks Robolectric does not fire itself. The first test checks the mirror
 * start command, the scaled surface, the order of touch, key, note and volume lines at the
 * receiver, and that a playing stream outlives the player's timeout. The second test closes the
 * screen three ways: by the disconnect broadcast, by a timeout with no stream, and by the receiver
 * ending its stream.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.hwcar.ui.activity.MirrorNoteActivityV2;
import com.belnenex.mirror.control.PlayControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.receiver.MirrorStreamer;
import standin.receiver.ReceiverStandIn;

/**
 * J8: the receiver's screen on the phone, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h450dp-land")
public class J8MirrorScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the decoder callback while waitFor polls it, hence a concurrent list; once it is
     * non-empty, frames have reached decoding.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private ReceiverRig rig;
    private ReceiverStandIn rx;

    @After
    public void tearDown() {
        // rig is set only in connect(), so a test that ends before connecting leaves it null.
        if (rig != null) {
            rig.stop();
        }
    }

    @Test
    public void mirrorPlaysTheReceiverAndForwardsInput() throws Exception {
        connect();
        ActivityController<MirrorNoteActivityV2> c = open();
        MirrorNoteActivityV2 a = c.get();
        // The receiver must get the phone's video mirror port and RTSP port in the start command,
        // in that order.
        String ports = "TVMirrorStart " + PlayControl.getInstance().getVideoMirrorPort() + " "
                + PlayControl.getInstance().getRtspVideoPort();
        SurfaceView sv = a.findViewById(R.id.belnenex_sv_preview);
        View paint = a.findViewById(R.id.paintView);
        // Waiting on the width as well as the stream makes sure layout has already run with the
        // video size.
        waitFor("stream playing", () -> rx.received().contains(ports) && !decoded.isEmpty() && sv.getWidth() == 800);
        // the 1280x720 stream on a 1000x450 screen: 800x450
        assertEquals(800, sv.getWidth());
        assertEquals(450, sv.getHeight());
        assertEquals(800, paint.getWidth());
        assertEquals(450, paint.getHeight());

        // A touch on the picture must reach the receiver as a Touch line carrying the view's own
        // width and height.
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        a.findViewById(R.id.btn_home_pro).performClick();
        a.findViewById(R.id.btn_back_pro).performClick();
        // After the menu click, touches on paintView must produce one NoteStyle line and then Note
        // lines, as the order check below demands.
        a.findViewById(R.id.btn_mirror_menu).performClick();
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 30, 40, 0));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume-changed broadcast names the music stream, so the app reads that stream's
        // level and forwards it on a scale of 30.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        // The app's scaling repeated: with a maximum of 15, volume 7 becomes round(30.0 / 15 * 7)
        // = 14.
        int volume = (int) Math.round(30.0 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 7);
        waitFor("volume", () -> rx.volume() == volume);
        List<String> got = rx.received();
        int touch = got.indexOf("Touch action=0 x=10.0 y=20.0 width=" + sv.getWidth() + " height=" + sv.getHeight());
        int style = got.indexOf("NoteStyle color=#FFFF0000 size=4");
        int down = got.indexOf("Note action=0 x=5.0 y=5.0 width=" + paint.getWidth() + " height=" + paint.getHeight());
        // touch > 0 needs the Touch line to be present and not first, since the start command came
        // earlier. Key, style and note lines must then follow in click order, and a failure prints
        // the whole list.
        assertTrue(got.toString(), touch > 0 && got.indexOf("Key code=3") > touch
                && got.indexOf("Key code=4") > got.indexOf("Key code=3")
                && got.indexOf("Key code=82") > got.indexOf("Key code=4") && style > touch && down > style
                && got.indexOf("Note action=2 x=30.0 y=40.0 width=" + paint.getWidth() + " height=" + paint.getHeight()) > down);

        // playing: the player's timeout does not close the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btn_mirror_exit).performClick();
        assertTrue(a.isFinishing());
        close(c);
        // Leaving the screen must tell the receiver to stop mirroring.
        waitFor("mirror stop", () -> rx.received().contains("TVMirrorStop 1"));
    }

    @Test
    public void screenClosesOnRemoteDisconnectTimeoutAndStreamEnd() throws Exception {
        // There is no connection here: the disconnect broadcast alone must close the screen and
        // show the disconnect toast.
        ActivityController<MirrorNoteActivityV2> c = Robolectric.buildActivity(MirrorNoteActivityV2.class).setup();
        app.sendBroadcast(new Intent(MirrorNoteActivityV2.ACTION_REMOTE_DISCONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        assertEquals(app.getString(R.string.tv_disconnect_mirror), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        // not connected: nothing streams, so the player times out
        c = open();
        // With no stream, the player gives up somewhere between 9 and 11 seconds of idle time, and
        // the screen closes with the error title as its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(c.get().isFinishing());
        assertEquals(app.getString(R.string.belnenex_exception_title), ShadowToast.getTextOfLatestToast());
        close(c);

        // the receiver ends its stream while playing
        connect();
        c = open();
        waitFor("stream", () -> !decoded.isEmpty());
        // Ending the stream on the receiver side must close the screen with no action from the
        // user.
        MirrorStreamer.stop();
        MirrorNoteActivityV2 a = c.get();
        waitFor("screen closed", a::isFinishing);
        close(c);
    }

    private void connect() throws Exception {
        rig = new ReceiverRig(RuntimeEnvironment.getApplication(), "Car-J8");
        rx = rig.rx.get(0);
        // The decoder copies each input straight to its output and keeps a copy, which is how the
        // tests tell that the stream reached decoding.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(b);
            out.put(b);
        }));
        BelneNexAPI.init(app).device().connectDevice(rx.ip(), "J8-Phone", new ConnectDeviceCallback() {
            @Override
            public void onSuccess(Device device) {
            }

            @Override
            public void onError(BelneNexException e) {
            }
        });
        // The connect callbacks are empty because this assertion requires the device to be
        // connected by the time connectDevice returns.
        assertTrue(BelneNexAPI.init(app).device().isDeviceConnect());
    }

    /**
     * Starts the screen and creates its surface, as the window system does once it is shown.
     */
    private ActivityController<MirrorNoteActivityV2> open() {
        ActivityController<MirrorNoteActivityV2> c = Robolectric.buildActivity(MirrorNoteActivityV2.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(c);
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return c;
    }

    private void close(ActivityController<MirrorNoteActivityV2> c) {
        // Pause and stop run before the surface is destroyed, and destroy runs after it, so the
        // surface teardown happens while the activity still exists.
        c.pause().stop();
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(c);
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
        c.destroy();
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(ActivityController<MirrorNoteActivityV2> c) {
        SurfaceView sv = c.get().findViewById(R.id.belnenex_sv_preview);
        // Robolectric keeps the SurfaceView's holder in its shadow, and that holder carries the
        // callbacks the activity registered.
        return ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
    }
}
