/*
 * Mirrors the device screen into an H.264 stream and hands each encoded buffer to a
 * VideoFrameListener. connect starts one EncodeThread whose run loop picks an output size from the
 * real display size, builds a MediaCodec encoder fed by a VirtualDisplay from the MediaProjection,
 * and drains its output until the size changes, disconnect asks for a rebuild, or the thread is
 * told to stop. Each rebuild tears down the encoder and virtual display and starts again at the
 * current size. release stops the thread and waits for run to finish, while the codec fields are
 * used from the encode thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belnenex.linedisplay.client.SourceActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoEncoder implements ClientCallback {
    private MediaProjection mediaProjection;

    private final String tag = "ScreenMirrorVideoEncoderV3";

    private MediaCodec encoder;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;

    /**
     * Reused for every encoded buffer and grown in writeOutputBuffer when a buffer is larger, so
     * most frames need no allocation.
     */
    private byte[] frameBuffer = new byte[2 * 1024 * 1024];

    private ByteBuffer scratchBuffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
    private ByteBuffer sizeBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private Context context;
    private VideoFrameListener listener;
    private EncodeThread encodeThread;

    /**
     * Output size used when the display is square.
     */
    private int maxWidth = 1920;
    private int maxHeight = 1080;

    /**
     * Current encode size; it starts at 0, so the first updateVideoSize call always reports a
     * change.
     */
    private int videoWidth;
    private int videoHeight;

    private int frameRate = 60;

    /**
     * Set by disconnect on the caller's thread and read by the encode thread, hence volatile; it
     * triggers an encoder rebuild, not a thread exit.
     */
    private volatile boolean stopRequested = false;

    public VideoEncoder(Context context, MediaProjection mediaProjection) {
        super();

        this.mediaProjection = mediaProjection;
        this.context = context;
    }

    // Rounds value up to a multiple of align (a power of two).
    private int alignUp(int value, int align) {
        // Example: alignUp(1560, 16) computes 1575 & ~15 = 1568.
        return ((value + align - 1) & ~(align - 1));
    }

    /**
     * Buffers copied since lastFpsTimeMs; reset about once per second.
     */
    private int frameCount = 0;
    private long lastFpsTimeMs = 0;

    /**
     * Pulls encoded output until the thread stops or a rebuild is due; returning leaves the
     * teardown to run.
     */
    private void drainEncoder() {

        // isRunning turns false once stopRunning sets stopping, so the loop ends within about one
        // dequeue timeout.
        for (; encodeThread != null && encodeThread.isRunning(); ) {
            ByteBuffer[] outputBuffer = null;
            // Before Lollipop, output buffers come from the array returned by getOutputBuffers and
            // are indexed by the dequeued index.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                outputBuffer = encoder.getOutputBuffers();
            }

            int outBufferIndex;
            // Waits at most 10,000 microseconds (10 ms) for output.
            outBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            if (outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                encoder.getOutputFormat();
            } else {
                if (outBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // This skips the size and stop check below, so those are only checked after a
                    // result other than a timeout.
                    continue;
                }

                if (outBufferIndex >= 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        writeOutputBuffer(bufferInfo, outputBuffer[outBufferIndex]);
                    } else {
                        writeOutputBuffer(bufferInfo, encoder.getOutputBuffer(outBufferIndex));
                    }
                    // Returns the buffer to the codec once its bytes are copied out; without this
                    // the encoder runs out of output buffers.
                    encoder.releaseOutputBuffer(outBufferIndex, false);

                }
            }
            // Leave so the encoder is rebuilt when the size changed or a restart was requested.
            if (updateVideoSize() || stopRequested) {
                stopRequested = false;
                Logger.log(tag, "encoder format changed...");
                break;
            }
        }
    }

    /**
     * Picks the encode size from the physical display size and stores it; returns true and
     * notifies the listener only when it differs from the current size.
     */
    private boolean updateVideoSize() {
        int width, height;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        int w = realSize.x;
        int h = realSize.y;

        if (w == h) { // square display: use the default size
            width = maxWidth;
            height = maxHeight;
        } else if (needsLegacyResolution()) {
            width = 1920;
            height = 1080;
        } else {
            // Landscape: scales to fit 1920x1080 along the relatively larger side. For 2400x1080,
            // widthScale 1.25 beats heightScale 1.0, giving width 1920 and height 1920*1080/2400 =
            // 864; for 1440x1080, height is 1080 and width 1440.
            if (w > h) {
                float widthScale = w * 1.0f / 1920;
                float heightScale = h * 1.0f / 1080;
                if (!(widthScale > heightScale)) {
                    height = 1080;
                    width = 1080 * w / h;
                    width = alignUp(width, 16);
                } else {
                    width = 1920;
                    height = 1920 * h / w;
                    height = alignUp(height, 16);
                }
            } else {
                // Portrait: width is fixed at 720 and height keeps the aspect ratio; 1080x2340
                // gives 720*2340/1080 = 1560, aligned to 1568.
                width = 720;
                height = 720 * h / w;
                height = alignUp(height, 16);
            }
        }

        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            if (listener != null) {
                listener.onFrameVideoSizeChange(width, height);
            }
            Logger.log(tag, "Codec init with " + width + " x " + height + " " + w + " " + h);
            return true;
        }

        return false;
    }

    public static boolean isMediaTekPlatform() {
        // matches requires the whole hardware name to be "mt" followed only by digits.
        boolean result = Build.HARDWARE.matches("mt[0-9]*");
        if (result) Logger.log("acme", "MediaTek platform");
        return result;
    }

    private boolean needsLegacyResolution() {
        // True while the server version reported by SourceActivity is below a fixed threshold,
        // which pins the size at 1920x1080.
        return SourceActivity.getServerVersion() < 20210603;
    }

    /**
     * Must run after updateVideoSize has set videoWidth and videoHeight. The input surface can
     * only be created after configure and before start, and the virtual display renders into that
     * surface, so frames reach the encoder without this class copying them.
     */
    private void startEncoder() throws IOException {
        MediaFormat mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, 6 * 1024 * 1024);
        mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5000);
        mFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        // Density argument is 1; AUTO_MIRROR makes the display show the projected screen content.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen", videoWidth, videoHeight, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
        Logger.log(tag, String.format("width x height = %d x %d fps = %d ", videoWidth, videoHeight, frameRate));
        encoder.start();
    }

    /**
     * Synchronized on this so concurrent calls start at most one thread; after release, a later
     * connect starts a fresh one.
     */
    @Override
    public void connect() {
        synchronized (VideoEncoder.this) {
            if (encodeThread == null) {
                encodeThread = new EncodeThread();
                encodeThread.startRunning();
            }
        }
    }

    /**
     * Copies the valid region from offset to offset+size into frameBuffer and passes it on with a
     * type tag: 512 for codec config data, 513 for a sync frame, 514 otherwise. The array may be
     * longer than size and is overwritten by the next buffer.
     */
    protected void writeOutputBuffer(MediaCodec.BufferInfo bufferInfo, ByteBuffer buf) {
        if (frameBuffer.length < bufferInfo.size) {
            frameBuffer = new byte[bufferInfo.size];
        }

        buf.position(bufferInfo.offset);
        buf.limit(bufferInfo.offset + bufferInfo.size);
        buf.get(frameBuffer, 0, bufferInfo.size);

        frameCount++;
        long now = SystemClock.uptimeMillis();
        // Logs the number of buffers seen in each window of at least one second.
        if (now - lastFpsTimeMs >= 1000) {
            Logger.log(tag, "fps === " + frameCount);
            frameCount = 0;
            lastFpsTimeMs = SystemClock.uptimeMillis();
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            if (listener != null)
                listener.onFrameVideoAvalible(frameBuffer, bufferInfo.size, 512);
        } else {
            boolean isKeyFrame = bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            if (listener != null) {
                if (isKeyFrame)
                    listener.onFrameVideoAvalible(frameBuffer, bufferInfo.size, 513);
                else
                    listener.onFrameVideoAvalible(frameBuffer, bufferInfo.size, 514);
            }
        }
    }

    @Override
    public void setVideoFrameListener(VideoFrameListener l) {
        listener = l;
    }

    @Override
    public void disconnect() {
        // Only makes drainEncoder return so that run rebuilds the encoder; the thread keeps going
        // until release.
        stopRequested = true;
    }

    @Override
    public synchronized void release() {
        // Blocks until the run loop has left, then drops the thread so connect can start another.
        if (encodeThread != null) {
            encodeThread.stopRunning();
            encodeThread = null;
        }
    }

    /**
     * Inner, non-static thread that drives the encoder lifecycle through the outer fields.
     */
    class EncodeThread extends Thread {

        private final long waitTimeoutMs = 10000;
        private volatile boolean running;
        private volatile boolean stopping;

        /**
         * Interruptions are printed and swallowed, so waits built on this keep polling.
         */
        private void pause(long ms) {
            try {
                sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public boolean isRunning() {
            return running && !stopping;
        }

        /**
         * Blocks until run() has set running or has already ended, polling every 50 ms; it holds
         * no lock on this thread, which a thread needs to end.
         */
        public void startRunning() {
            Logger.log(tag, "startRunning begin " + this);
            start();
            while (!running && isAlive()) pause(50);
            Logger.log(tag, "startRunning over " + this);
        }

        /**
         * Sets stopping and polls until run clears it on its way out; if run already ended,
         * running is false and nothing waits.
         */
        public synchronized void stopRunning() {
            Logger.log(tag, "stopRunning begin " + this);
            if (running) {
                stopping = true;
                while (stopping) pause(50);
                running = false;
            }
            Logger.log(tag, "stopRunning over " + this);
        }

        @Override
        public void run() {
            // Set first so the polling wait in startRunning can return.
            running = true;
            try {
                while (running && !stopping) {
                    // Return value is ignored here; the call just sets the size for the new
                    // encoder.
                    updateVideoSize();
                    startEncoder();
                    drainEncoder();

                    // Teardown before the next pass, so each pass gets a fresh codec, surface and
                    // virtual display at the current size.
                    if (encoder != null) {
                        encoder.stop();
                        encoder.release();
                        encoder = null;
                        if (inputSurface != null) inputSurface.release();
                    }

                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                }
                stopping = false;
            } catch (Exception e) {
                // Any failure, including an IOException from codec creation, ends the thread after
                // releasing whichever of encoder and display exists.
                e.printStackTrace();
                if (encoder != null) encoder.release();
                if (virtualDisplay != null) virtualDisplay.release();
            } finally {
                // Clearing both flags here releases the wait in stopRunning and makes isRunning
                // false on every exit path.
                stopping = false;
                running = false;
            }
        }

    }
}
