/*
 * Each start() builds one Session that owns both server sockets, the accepted links, the screen
 * size and the playing flag. Its two reader threads and the main-thread timeout share that
 * Session. A latch holds back the stream thread's first decoder until the control thread has read
 * the size. stop(), broken() or a failed start closes the session, and once it is closed report()
 * sends nothing. init() must be called before start().
 */
package com.belnenex.mirror.control;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenex.mirror.MirrorConstants;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the receiver's screen. start() opens two local server ports that the receiver connects to
 * once it gets TVMirrorStart: the control port (getRtspVideoPort) carries HEADER_TYPE_STARTMIRROR
 * with the receiver's screen size and HEADER_TYPE_STOPMIRROR; the stream port (getVideoMirrorPort)
 * carries HEADER_TYPE_SPS_PPS and HEADER_TYPE_RAW_H264 frames. Every message is a 4-byte type, a
 * 4-byte length and that many bytes, big-endian. The H.264 data is decoded onto the registered
 * Surface. Results go out as local broadcasts that TVMirrorListener turns into its callbacks.
 */
public class PlayControl {
    private static final String TAG = "PlayControl";
    /**
     * Without a first frame within this time after start() the mirror is reported as timed out.
     */
    private static final long TIMEOUT_MS = 10 * 1000;
    /**
     * Input wait of 100 ms. If no buffer frees up in that time, the frame is dropped.
     */
    private static final long DEQUEUE_TIMEOUT_US = 100 * 1000;

    /**
     * Process-wide instance. Its context and handler stay null until init() runs.
     */
    private static final PlayControl sInstance = new PlayControl();

    private Context mContext;
    private Handler mHandler;
    /**
     * Set from the UI side and read by the stream thread when it creates a decoder.
     */
    private volatile Surface mSurface;
    private Session mSession;
    /**
     * The constants until start() binds. After that, the ports actually bound.
     */
    private int mVideoMirrorPort = MirrorConstants.MIRROR_STAREAM_H264_PORT;
    private int mRtspVideoPort = MirrorConstants.MIRROR_RTSP_PORT;

    public static PlayControl getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Opens both ports; a second start() while running keeps the current session.
     */
    public synchronized void start() {
        // Repeated calls while a session runs do nothing.
        if (mSession != null) {
            return;
        }
        Session session = new Session();
        try {
            session.rtspServer = openServer(MirrorConstants.MIRROR_RTSP_PORT);
            session.streamServer = openServer(MirrorConstants.MIRROR_STAREAM_H264_PORT);
        } catch (IOException e) {
            Log.e(TAG, "open mirror ports failed", e);
            // The session is still open here, so this status goes out, and TVMirrorListener turns
            // it into onTVMirrorTimeout.
            report(session, statusIntent(MirrorConstants.STATUS_ERROR_STREAM_H264_CONNECT));
            session.close();
            return;
        }
        // Read after binding, because the fallback in openServer may pick other ports.
        mRtspVideoPort = session.rtspServer.getLocalPort();
        mVideoMirrorPort = session.streamServer.getLocalPort();
        mSession = session;
        // Each thread blocks in accept() until the receiver connects or close() ends the wait.
        new Thread(() -> readControl(session), "TVMirrorControl").start();
        new Thread(() -> readStream(session), "TVMirrorStream").start();
        // Posted on the main looper, and removed again once the first frame is decoded or the
        // session ends.
        mHandler.postDelayed(session.timeout, TIMEOUT_MS);
    }

    public synchronized void stop() {
        if (mSession == null) {
            return;
        }
        // Removing the timeout and closing the session keeps a stopped session silent. Closing
        // also wakes both threads, which end in broken() and return at once.
        mHandler.removeCallbacks(mSession.timeout);
        mSession.close();
        mSession = null;
    }

    public void registerSurface(Surface surface) {
        mSurface = surface;
    }

    public int getVideoMirrorPort() {
        return mVideoMirrorPort;
    }

    public int getRtspVideoPort() {
        return mRtspVideoPort;
    }

    /**
     * Takes the port the constants name; when it is taken, any free port (the ports travel in
     * TVMirrorStart).
     */
    private static ServerSocket openServer(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        // Lets a port that was closed a moment ago be bound again.
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // Port 0 asks the system for any free port.
            server.bind(new InetSocketAddress(0));
        }
        return server;
    }

    private void readControl(Session session) {
        try {
            session.rtspSocket = session.rtspServer.accept();
            // stop() may have run during accept(). Closing the socket makes the read below fail,
            // which ends the thread.
            if (session.closed) {
                session.rtspSocket.close();
            }
            DataInputStream in = new DataInputStream(session.rtspSocket.getInputStream());
            while (true) {
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == MirrorConstants.HEADER_TYPE_STARTMIRROR) {
                    // Eight bytes, big-endian: width, then height, as the sender writes them.
                    ByteBuffer size = ByteBuffer.wrap(data);
                    session.width = size.getInt();
                    session.height = size.getInt();
                    // Releases the stream thread's wait in createDecoder. Later size messages
                    // update the size but not the latch.
                    session.sizeKnown.countDown();
                    report(session, new Intent(TVMirrorListener.ACTION_TV_MIRROR_SCREEN_INFO)
                            .putExtra(TVMirrorListener.EXTRA_WIDTH, session.width)
                            .putExtra(TVMirrorListener.EXTRA_HEIGHT, session.height));
                } else if (type == MirrorConstants.HEADER_TYPE_STOPMIRROR) {
                    // Messages of any other type are read and ignored.
                    break;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "control link ended: " + e);
        }
        // Any end of the control link, a stop message included, ends the whole session.
        broken(session);
    }

    private void readStream(Session session) {
        MediaCodec decoder = null;
        try {
            session.streamSocket = session.streamServer.accept();
            if (session.closed) {
                session.streamSocket.close();
            }
            DataInputStream in = new DataInputStream(session.streamSocket.getInputStream());
            byte[] csd = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == MirrorConstants.HEADER_TYPE_SPS_PPS) {
                    // New parameter sets (a new resolution) need a new decoder.
                    csd = data;
                    if (decoder != null) {
                        decoder.stop();
                        decoder.release();
                        decoder = null;
                    }
                } else if (type == MirrorConstants.HEADER_TYPE_RAW_H264) {
                    if (decoder == null) {
                        // Created lazily on the first frame. This call may wait for the screen
                        // size from the control link.
                        decoder = createDecoder(session, csd);
                        if (decoder == null) {
                            // null means the session closed while waiting.
                            break;
                        }
                    }
                    // If no input buffer is free in time, this frame is skipped.
                    int index = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = decoder.getInputBuffer(index);
                        input.clear();
                        input.put(data);
                        // The timestamp is the arrival time in microseconds.
                        decoder.queueInputBuffer(index, 0, data.length,
                                System.nanoTime() / 1000, 0);
                    }
                    int out;
                    // Drains every ready output without waiting. Negative status codes are
                    // skipped.
                    while ((out = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (out >= 0) {
                            // With render false the buffer is released without drawing.
                            decoder.releaseOutputBuffer(out, session.render);
                            // Only the first decoded frame cancels the timeout and reports
                            // success.
                            if (!session.playing) {
                                session.playing = true;
                                mHandler.removeCallbacks(session.timeout);
                                report(session, new Intent(MirrorConstants.ACTION_MIRROR_CONNECTED)
                                        .putExtra(TVMirrorListener.EXTRA_STATUS,
                                                MirrorConstants.STATUS_MIRROR_CONNECTED));
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers codec errors thrown by MediaCodec.
            Log.d(TAG, "stream ended: " + e);
        } catch (InterruptedException e) {
            // Thrown by createDecoder's wait.
            Thread.currentThread().interrupt();
        } finally {
            if (decoder != null) {
                try {
                    // stop() may throw on a codec in an error state. release() still runs.
                    decoder.stop();
                } catch (IllegalStateException ignored) {
                }
                decoder.release();
            }
        }
        broken(session);
    }

    /**
     * Configures an H.264 decoder for the receiver's screen size, drawing onto the registered
     * Surface while it is valid. Returns null when the session ended before the size came.
     */
    private MediaCodec createDecoder(Session session, byte[] csd) throws IOException, InterruptedException {
        // Waits in 200 ms steps so it can recheck closed. Without that, a session closed before
        // any size arrived would keep this thread waiting forever.
        while (!session.sizeKnown.await(200, TimeUnit.MILLISECONDS)) {
            if (session.closed) {
                return null;
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(MirrorConstants.VIDEO_FORMAT,
                session.width, session.height);
        if (csd != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        }
        Surface surface = mSurface;
        // A Surface that is no longer valid is dropped, and the decoder then runs without output.
        if (surface != null && !surface.isValid()) {
            surface = null;
        }
        session.render = surface != null;
        MediaCodec decoder = MediaCodec.createDecoderByType(MirrorConstants.VIDEO_FORMAT);
        decoder.configure(format, surface, null, 0);
        decoder.start();
        return decoder;
    }

    /**
     * The receiver stopped or a link broke while this session was still wanted.
     */
    private synchronized void broken(Session session) {
        // Synchronized with stop(), so a closed session is never reported on again.
        if (session.closed) {
            return;
        }
        mHandler.removeCallbacks(session.timeout);
        // TVMirrorListener turns this status into onTVMirrorFailed.
        report(session, statusIntent(MirrorConstants.STATUS_ERROR_STREAM_H264));
        // Reports once: the other link's end then finds the session closed.
        session.close();
    }

    private static Intent statusIntent(int status) {
        return new Intent(MirrorConstants.ACTION_MIRROR_DISCONNECTED)
                .putExtra(TVMirrorListener.EXTRA_STATUS, status);
    }

    private void report(Session session, Intent intent) {
        // Nothing is sent once the session is closed. This silences late timeouts and size
        // messages after stop().
        if (!session.closed) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * State of one start() to stop() span. The reader threads keep their own reference, so a later
     * session never shares state with old threads.
     */
    private class Session {
        ServerSocket rtspServer;
        ServerSocket streamServer;
        volatile Socket rtspSocket;
        volatile Socket streamSocket;
        volatile boolean closed;
        volatile boolean playing;
        volatile boolean render;
        volatile int width;
        volatile int height;
        final CountDownLatch sizeKnown = new CountDownLatch(1);
        final Runnable timeout = () -> {
            // The timeout does not close the session. If frames start later, success is still
            // reported.
            if (!playing) {
                report(this, statusIntent(MirrorConstants.STATUS_ERROR_STREAM_H264_CONNECT));
            }
        };

        void close() {
            closed = true;
            // Closing the server sockets and the accepted sockets wakes the threads blocked in
            // accept() or in reads.
            closeQuietly(rtspServer);
            closeQuietly(streamServer);
            closeQuietly(rtspSocket);
            closeQuietly(streamSocket);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
