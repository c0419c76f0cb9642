/*
 * Tests the line-display path and the parts it uses. A USB accessory whose descriptor is one end
 * of a Unix socket pair is opened by SourceActivity and served by KeepAliveService, with a
 * HeadUnit reading and writing the other end. Further tests check the encoders' connect and
 * release, and PcmGainProcessor. Two shadows registered in @Config replace openAccessory and
 * ParcelFileDescriptor.close, keyed on static fields the first test sets. grantedProjection builds
 * the result a consent dialog would give and keeps the system callback, so the test can end the
 * projection.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.linedisplay.client.KeepAliveService;
import com.belnenex.linedisplay.client.SourceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.headunit.HeadUnit;
import unnamed.ClientCallback;
import unnamed.PcmGainProcessor;
import unnamed.QualcommVideoEncoder;
import unnamed.ScreenMirrorVideoEncoder;
import unnamed.VideoEncoder;
import unnamed.VideoFrameListener;

/**
 * J14: the first start with a car accessory attached opens it in SourceActivity and projects over
 * it from KeepAliveService. The accessory is one end of a socket pair; the head-unit stand-in
 * holds the other. Robolectric has no screen capture or hardware encoder, so the encoder is
 * picked and reports its size but yields no frames; the frames are handed to the service as the
 * encoder hands them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {J14LineDisplayTest.AccessoryUsbManager.class, J14LineDisplayTest.SocketDescriptor.class})
public class J14LineDisplayTest {

    /** ShadowUsbManager opens a plain file; this one opens the socket the test gives. */
    @Implements(UsbManager.class)
    public static class AccessoryUsbManager extends ShadowUsbManager {
        /**
         * Static so the shadow instance Robolectric creates sees what the test set; it is never
         * reset between tests.
         */
        static ParcelFileDescriptor accessoryEnd;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Returns the same descriptor on every call, whatever accessory is asked for.
            return accessoryEnd;
        }
    }

    /** Closing a descriptor made from a socket trips Robolectric's own close; this closes the socket. */
    @Implements(ParcelFileDescriptor.class)
    public static class SocketDescriptor extends ShadowParcelFileDescriptor {
        static SocketChannel socket;
        /**
         * The real ParcelFileDescriptor this shadow belongs to, compared by identity with the
         * accessory's descriptor.
         */
        @RealObject ParcelFileDescriptor self;

        @Implementation
        protected void close() throws IOException {
            // Only the accessory's descriptor closes the socket channel; every other descriptor
            // keeps Robolectric's close.
            if (self == AccessoryUsbManager.accessoryEnd) {
                socket.close();
            } else {
                super.close();
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears SpUtil's cached preferences so each test reads from its own fresh application and
        // not from one held over from an earlier test.
        ReflectionHelpers.setStaticField(SpUtil.class, "sp", null);
        SpUtil.putBoolean(app, "privacy_key", true);
        ShadowSettings.setCanDrawOverlays(true);
        // Sends Robolectric's log to stdout so the app's logging shows in the test output.
        ShadowLog.stream = System.out;
    }

    @Test
    public void firstStartWithAccessoryProjectsOverIt() throws Exception {
        // A fresh temp directory gives a new socket path each run; binding fails if the path
        // already exists.
        Path socketPath = Files.createTempDirectory("j14").resolve("accessory");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                .bind(UnixDomainSocketAddress.of(socketPath));
        // Connecting before accept lets accept return at once on the same thread, yielding the
        // head unit's end.
        SocketChannel phoneEnd = SocketChannel.open(UnixDomainSocketAddress.of(socketPath));
        SocketChannel headEnd = server.accept();
        SocketDescriptor.socket = phoneEnd;
        // Wraps the socket's own fd, so whatever the app writes to the accessory reaches headEnd,
        // and the reverse.
        AccessoryUsbManager.accessoryEnd = new ParcelFileDescriptor(descriptorOf(phoneEnd));
        UsbAccessory accessory = new UsbAccessory("BelneNex", "LineDisplay", "car", "1.0",
                "https://www.belnenex.com", "0001");
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        // Granted so the shadow reports permission for this accessory.
        usb.grantPermission(accessory);

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent launch = nextStartedActivity(SourceActivity.class);
        // The first launch carries firstRun in its Intent, and the stored firstRun flag is already
        // false.
        assertTrue(launch.getBooleanExtra("firstRun", false));
        assertFalse(SpUtil.getBoolean(app, "firstRun", true));

        // SourceActivity opens the accessory, starts the service and asks for the capture consent.
        SourceActivity source = Robolectric.buildActivity(SourceActivity.class, launch).setup().get();
        Intent consent = shadowOf(source).getNextStartedActivityForResult().intent;
        assertEquals("com.android.systemui", consent.getComponent().getPackageName());
        ServiceController<KeepAliveService> controller =
                Robolectric.buildService(KeepAliveService.class, nextStartedService()).create().startCommand(0, 1);
        KeepAliveService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        HeadUnit headUnit = new HeadUnit(Channels.newInputStream(headEnd), Channels.newOutputStream(headEnd), System.out);
        // The head unit sends its version and a 1920 by 720 screen over the socket; the service
        // reads both from there.
        headUnit.start(20240315, 1920, 720);
        waitFor("screen size", () -> KeepAliveService.getScreenWidth() == 1920 && KeepAliveService.getScreenHeight() == 720);
        assertEquals(20240315, SourceActivity.getServerVersion());

        // The consent (as the system grants it) goes to the service, which picks the encoder; the
        // encoder's first act is telling its video size, which reaches the head unit.
        shadowOf(source).receiveResult(consent, Activity.RESULT_OK, grantedProjection());
        assertTrue(source.isFinishing());
        // The consent result starts the service again; that second start is delivered by hand with
        // startId 2.
        controller.withIntent(nextStartedService()).startCommand(0, 2);
        waitFor("video size", () -> headUnit.received().stream().anyMatch(line -> line.startsWith("video size ")));

        // The first frame's whole 40000 bytes are sent; the second passes size 30 from a 300-byte
        // array, so only the given size is forwarded.
        service.onFrameVideoAvalible(new byte[40000], 40000, 513);
        service.onFrameVideoAvalible(new byte[300], 30, 514);
        // Waiting for the later frame and then checking the earlier one relies on frames reaching
        // the head unit in order.
        waitFor("frames", () -> headUnit.received().contains("frame type 514 size 30"));
        assertTrue(headUnit.received().contains("frame type 513 size 40000"));

        // The system ends the projection; the next resume of the main screen asks for the consent
        // again, without opening the accessory a second time.
        systemCallback.onStop();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work the resume posted to the main looper, such as launching SourceActivity again.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = nextStartedActivity(SourceActivity.class);
        // Only the first launch carries firstRun.
        assertFalse(again.hasExtra("firstRun"));
        SourceActivity second = Robolectric.buildActivity(SourceActivity.class, again).setup().get();
        assertNotNull(shadowOf(second).getNextStartedActivityForResult());

        // The head unit going away ends the service.
        headEnd.close();
        // Closing headEnd ends the app's reads; the service stops itself, and the SocketDescriptor
        // shadow turns its close of the accessory into closing phoneEnd.
        waitFor("service stopped", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(phoneEnd.isOpen());
        controller.destroy();
        server.close();
    }

    @Test
    public void firstStartWithoutAccessoryLaunchesNothing() {
        // an accessory of another maker that tells no URI
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .setAttachedUsbAccessory(new UsbAccessory("Other", "Dongle", null, null, null, (String) null));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextStartedActivity(SourceActivity.class));
        assertFalse(SpUtil.getBoolean(app, "firstRun", true));
    }

    @Test
    public void encoderReleasedWhileSettingUpThenConnectedAgainStopsEveryThread() {
        for (ClientCallback encoder : new ClientCallback[]{new QualcommVideoEncoder(app, projection()),
                new ScreenMirrorVideoEncoder(app, projection())}) {
            // the size message to the head unit is slow, so release comes before the renderer exists
            encoder.setVideoFrameListener(new VideoFrameListener() {
                @Override
                public void onFrameVideoAvalible(byte[] data, int size, int type) {
                }

                @Override
                public void onFrameVideoSizeChange(int width, int height) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            encoder.connect();
            encoder.release();
            encoder.connect();
            encoder.release();
            // Encode threads are found by their class being nested in the encoder's class; none
            // may remain after two connect and release rounds.
            waitFor("encode threads end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getEnclosingClass() == encoder.getClass()));
        }
    }

    @Test
    public void connectReturnsWhenTheEncoderCannotBeSetUp() throws Exception {
        // An AVC encoder whose configure always throws makes every encoder's setup fail.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("format not supported");
                    }
                }));
        for (ClientCallback encoder : new ClientCallback[]{new QualcommVideoEncoder(app, projection()),
                new ScreenMirrorVideoEncoder(app, projection()), new VideoEncoder(app, projection())}) {
            // connect runs on its own thread, so a hang shows as a thread still alive after the
            // 10-second join rather than a stuck test.
            Thread caller = new Thread(encoder::connect);
            caller.start();
            caller.join(10000);
            assertFalse(encoder.getClass().getSimpleName() + ".connect hangs", caller.isAlive());
            encoder.release();
        }
        // Codecs added to ShadowMediaCodec are static and are cleared here so later tests do not
        // get the failing one; a failed assertion skips this.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void gainClipsLoudSamples() {
        byte[] pcm = {0x20, 0x4e, (byte) 0xe0, (byte) 0xb1}; // 20000, -20000
        // A gain of 2.0 takes both samples past the 16-bit range, so the output must be clipped,
        // not wrapped; the input array is also the output.
        PcmGainProcessor.applyGain(pcm, pcm.length, pcm, 2.0f);
        // Rebuilds each little-endian sample; masking the low byte with 0xff keeps its sign bits
        // out of the high byte.
        assertEquals(32512, (short) ((pcm[1] << 8) | (pcm[0] & 0xff)));
        assertEquals(-32512, (short) ((pcm[3] << 8) | (pcm[2] & 0xff)));
    }

    // A granted projection with the callback that capture needs, as KeepAliveService registers it.
    private MediaProjection projection() {
        // Built from the same granted result the service gets, so the encoders can be made without
        // the consent flow.
        MediaProjection projection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, grantedProjection());
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        return projection;
    }

    private Intent nextStartedActivity(Class<?> activity) {
        // Discards started activities of other classes until one of the given class turns up, and
        // returns null if none does.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent nextStartedService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (KeepAliveService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("KeepAliveService not started");
    }

    // Set by the proxy when the projection's start is called; static because the static
    // grantedProjection creates that proxy.
    private static IMediaProjectionCallback systemCallback;

    // What the consent dialog returns: an Intent carrying the projection's binder.
    private static Intent grantedProjection() {
        // A dynamic proxy answers every IMediaProjection call: start also stores its callback,
        // boolean methods return true, int methods 0 and the rest null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        systemCallback = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        Binder binder = new Binder();
        // attachInterface makes the binder local, so IMediaProjection.Stub.asInterface returns the
        // proxy itself.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The key under which MediaProjectionManager.getMediaProjection looks for the projection's
        // binder.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    // The socket's own descriptor, read past the module wall without opening it.
    private static FileDescriptor descriptorOf(SocketChannel channel) throws Exception {
        // Unsafe reads the private fd field by its offset, because setAccessible is refused on the
        // JDK's internal channel class.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Field fd = channel.getClass().getDeclaredField("fd");
        long offset = (long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, fd);
        // Returns the channel's own FileDescriptor object, not a duplicate, so the app and
        // phoneEnd share one socket.
        return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class).invoke(unsafe, channel, offset);
    }
}
