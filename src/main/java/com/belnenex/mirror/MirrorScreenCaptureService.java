/*
 * Runs as a foreground service. Each start command shows the notification, takes the projection
 * and hands the blocking connect to a worker thread, which posts encoder start-up back to the main
 * thread. Encoder callbacks and onDestroy write through one synchronized stream, so messages never
 * interleave, and a write failure closes the socket and posts stopSelf. Pause and stop arrive as
 * broadcasts and through the static MirrorConstants.pauseCast flag, which the frame listener
 * checks before each send. onDestroy releases the encoders, sends the stop message, closes the
 * socket and stops the projection, in that order.
 */
package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.bean.Device;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import unnamed.ErrorCode;
import unnamed.ErrorException;
import unnamed.VideoEncoder;
import unnamed.VideoFrameListener;

/**
 * Casts the screen to the connected receiver. The capture runs through a virtual display into
 * VideoEncoder; each encoded frame goes over TCP to the receiver's MIRROR_STAREAM_H264_PORT as a
 * message of a 4-byte type (MirrorConstants.HEADER_TYPE_*), a 4-byte length (both big-endian) and
 * the payload. HEADER_TYPE_STARTMIRROR carries the video width and height, HEADER_TYPE_STOPMIRROR
 * ends the stream. The media audio goes through MirrorAudioEncoder as UDP to MIRROR_RTSP_PORT.
 */
public class MirrorScreenCaptureService extends Service {

    private static final String TAG = "MirrorCapture";
    private static final String CHANNEL_ID = "belnenex_mirror";
    private static final int NOTIFICATION_ID = 0x5130;
    /**
     * A connect that runs past this time is reported as SOCKET_TIMEOUT_51030. Any other connect
     * failure is reported as SOCKET_DISCONNECT_51030.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * VideoEncoder frame type for parameter sets. Such frames go out as HEADER_TYPE_SPS_PPS, and
     * every other type goes out as HEADER_TYPE_RAW_H264.
     */
    private static final int VIDEO_TYPE_CONFIG = 512;

    /**
     * Main-thread handler. Encoder start-up, every stopSelf and the projection callback run
     * through it, so they never run at the same time as each other.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaProjection mMediaProjection;
    private VideoEncoder mVideoEncoder;
    private MirrorAudioEncoder mAudioEncoder;
    private Socket mSocket;
    private DataOutputStream mOut;
    /**
     * Set by the first successful start command and cleared first thing in onDestroy. It blocks a
     * second cast and lets a pending connect see that the service has gone.
     */
    private volatile boolean isCasting;
    /**
     * True only when this service added the overlay button, so onDestroy removes only what it
     * added.
     */
    private boolean isFloatWinShown;

    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.d(TAG, "projection stopped");
            // Whatever stops the projection ends the service, and onDestroy does the cleanup.
            stopSelf();
        }
    };

    private final BroadcastReceiver mControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MirrorConstants.ACTION_MIRROR_OFF.equals(action)) {
                stopSelf();
            } else if (MirrorConstants.ACTION_MIRROR_PAUSE.equals(action)
                    || (MirrorConstants.ACTION_BUTTON.equals(action) && intent.getIntExtra("ButtonId", 0) == 2)) {
                // A ButtonId of 2 on ACTION_BUTTON toggles pause just like ACTION_MIRROR_PAUSE.
                // Other ids are ignored.
                togglePause();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MirrorConstants.ACTION_MIRROR_OFF);
        filter.addAction(MirrorConstants.ACTION_MIRROR_PAUSE);
        filter.addAction(MirrorConstants.ACTION_BUTTON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu a runtime receiver must state whether it is exported. Not exported
            // limits it to broadcasts from this app.
            registerReceiver(mControlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mControlReceiver, filter);
        }
        FloatWinController.getInstance().initialize(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the isCasting check, so every start command, a repeated one included, puts
        // the service in the foreground.
        startForegroundNotification();
        if (isCasting) {
            // A repeated start keeps the running cast and ignores any new capture data.
            return START_NOT_STICKY;
        }
        // From Q the capture result comes here, and the projection may only be made once this
        // service runs in the foreground; below Q MainActivity has made it already.
        if (intent != null && intent.hasExtra("data")) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent data = intent.getParcelableExtra("data");
            // A missing "code" extra is passed as 0.
            MirrorDisplayManager.getInstance().setMediaProjection(manager.getMediaProjection(intent.getIntExtra("code", 0), data));
        }
        mMediaProjection = MirrorDisplayManager.getInstance().getMediaProjection();
        // Neither this intent nor MainActivity supplied a projection.
        if (mMediaProjection == null) {
            Log.e(TAG, "no media projection");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Passing the main handler makes onStop run on the main thread.
        mMediaProjection.registerCallback(mProjectionCallback, mHandler);
        isCasting = true;
        // pauseCast is static and shared with the frame listener, so each new cast must clear it.
        MirrorConstants.pauseCast = false;
        // The connect can block for up to CONNECT_TIMEOUT_MS, so it runs off the main thread.
        new Thread(this::startCast, "MirrorConnect").start();
        return START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel again on a later start leaves the existing channel as it is.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen cast", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the service declares the media projection type here. onStartCommand requests
            // the projection only after this call.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Runs on its own thread: connects to the receiver, then starts the encoders.
     */
    private void startCast() {
        Device device = BelneNexAPI.init(this).device().getCurrentDevice();
        // A missing receiver ends the service before any socket is opened.
        if (device == null) {
            Log.e(TAG, "no receiver connected");
            // Posted so that every stop path runs on the main thread, after anything already
            // queued there.
            mHandler.post(this::stopSelf);
            return;
        }
        String ip = device.getIpAddress();
        try {
            Socket socket = new Socket();
            // Turns off Nagle batching, so each flushed message leaves at once instead of waiting
            // to be merged.
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(ip, MirrorConstants.MIRROR_STAREAM_H264_PORT), CONNECT_TIMEOUT_MS);
            // Publishes the socket and stream under the same lock that sendMessage and closeSocket
            // hold.
            synchronized (this) {
                mSocket = socket;
                // Buffering joins each message's type, length and payload into one write at flush.
                mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }
        } catch (SocketTimeoutException e) {
            onSocketError(new ErrorException(ErrorCode.SOCKET_TIMEOUT_51030));
            return;
        } catch (IOException e) {
            onSocketError(new ErrorException(ErrorCode.SOCKET_DISCONNECT_51030));
            return;
        }
        Log.d(TAG, "connected to " + ip);
        mHandler.post(() -> {
            // onDestroy may have run during the connect. In that case the socket is closed and no
            // encoder is started.
            if (!isCasting) {
                closeSocket();
                return;
            }
            // The encoder is created only once the socket exists, so its first frames already have
            // somewhere to go.
            mVideoEncoder = new VideoEncoder(getApplicationContext(), mMediaProjection);
            mVideoEncoder.setVideoFrameListener(mFrameListener);
            mVideoEncoder.connect();
            // Audio is sent only on Q and later. Below Q the cast carries video alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mAudioEncoder = new MirrorAudioEncoder(getApplicationContext(), ip, MirrorConstants.MIRROR_RTSP_PORT);
                mAudioEncoder.start();
            }
            sendState(MirrorConstants.ACTION_MIRROR_CONNECTED);
            FloatWinController.getInstance().setCastStatus(true);
            // The overlay button needs the draw-over-apps grant from M on. Without it the cast
            // runs with no button.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                FloatWinController.getInstance().addButton();
                isFloatWinShown = true;
            }
        });
    }

    private final VideoFrameListener mFrameListener = new VideoFrameListener() {
        @Override
        public void onFrameVideoAvalible(byte[] data, int size, int type) {
            if (MirrorConstants.pauseCast) {
                // While paused, frames are dropped, not queued.
                return;
            }
            // Example: a frame of type 512 is sent with HEADER_TYPE_SPS_PPS.
            int header = type == VIDEO_TYPE_CONFIG ? MirrorConstants.HEADER_TYPE_SPS_PPS : MirrorConstants.HEADER_TYPE_RAW_H264;
            sendMessage(header, data, size);
        }

        @Override
        public void onFrameVideoSizeChange(int width, int height) {
            // Width then height, each big-endian. For example, 1080 × 1920 becomes 00 00 04 38 00
            // 00 07 80.
            byte[] size = {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                    (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height};
            sendMessage(MirrorConstants.HEADER_TYPE_STARTMIRROR, size, size.length);
        }
    };

    /**
     * Synchronized, so that the encoder's callbacks and onDestroy's stop message never interleave
     * bytes. Returns false while there is no connection, so frames sent before the connect or
     * after a close are dropped. A 10-byte payload goes out as 18 bytes.
     */
    private synchronized boolean sendMessage(int type, byte[] data, int size) {
        if (mOut == null) {
            return false;
        }
        try {
            mOut.writeInt(type);
            mOut.writeInt(size);
            mOut.write(data, 0, size);
            mOut.flush();
            return true;
        } catch (IOException e) {
            // Closing first sets mOut to null. Later frames then return false at once, and one
            // failure posts a single stop.
            closeSocket();
            onSocketError(new ErrorException(ErrorCode.SOCKET_DISCONNECT_51030));
            return false;
        }
    }

    /**
     * Can be called any number of times, and always leaves both fields null.
     */
    private synchronized void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
        mSocket = null;
        mOut = null;
    }

    private void onSocketError(ErrorException e) {
        Log.e(TAG, "cast stream failed, " + e);
        mHandler.post(this::stopSelf);
    }

    /**
     * Pause stops sending video and audio. Resume restarts the video encoder, so the receiver
     * starts again from fresh SPS/PPS and a key frame; from Android 14 a projection makes one
     * virtual display only, so there the stream just goes on.
     */
    private void togglePause() {
        if (!isCasting) {
            return;
        }
        // Flips the shared flag that the frame listener reads before each send.
        MirrorConstants.pauseCast = !MirrorConstants.pauseCast;
        Log.d(TAG, "pauseCast=" + MirrorConstants.pauseCast);
        if (MirrorConstants.pauseCast) {
            if (mAudioEncoder != null) {
                mAudioEncoder.stop();
            }
        } else {
            if (mVideoEncoder != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mVideoEncoder.disconnect();
            }
            if (mAudioEncoder != null) {
                mAudioEncoder.start();
            }
        }
        // The button shows casting only while the cast is not paused.
        FloatWinController.getInstance().setCastStatus(!MirrorConstants.pauseCast);
    }

    private void sendState(String action) {
        Intent intent = new Intent(action);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mControlReceiver);
        // ACTION_MIRROR_DISCONNECTED is sent only when a cast had actually begun.
        boolean wasCasting = isCasting;
        // Cleared before anything else, so a connect still queued on the main thread closes its
        // socket instead of starting the encoders.
        isCasting = false;
        // The encoders are stopped before the stop message, so no frame follows it.
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder = null;
        }
        // Sent while the socket is still open. With no connection, sendMessage returns false and
        // nothing is sent.
        sendMessage(MirrorConstants.HEADER_TYPE_STOPMIRROR, new byte[0], 0);
        closeSocket();
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
            // Clears the shared holder, so the next start cannot pick up a stopped projection.
            MirrorDisplayManager.getInstance().setMediaProjection(null);
        }
        if (isFloatWinShown) {
            FloatWinController.getInstance().removeButton();
            isFloatWinShown = false;
        }
        FloatWinController.getInstance().setCastStatus(false);
        // Resets the static flag for the next cast.
        MirrorConstants.pauseCast = false;
        if (wasCasting) {
            sendState(MirrorConstants.ACTION_MIRROR_DISCONNECTED);
        }
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only and cannot be bound.
        return null;
    }
}
