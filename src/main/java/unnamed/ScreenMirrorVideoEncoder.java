/*
 * Mirrors the screen through a MediaProjection into an H.264 encoder and passes each encoded
 * buffer to a VideoFrameListener, tagged as config data, key frame or other frame. connect starts
 * a ScreenEncodeThread whose run loop picks a size, builds the codec, renderer and virtual
 * display, and blocks in render(); the renderer's frame callback calls drainEncoder. A new size,
 * or the formatChanged flag set by disconnect, makes drainEncoder stop the renderer so that run
 * rebuilds the pipeline. The encode size depends on the server version that SourceActivity
 * reports, and the bit rate is fixed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belnenex.linedisplay.client.SourceActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScreenMirrorVideoEncoder implements ClientCallback {
    private final String tag;
    private Context context;
    private int height;
    /**
     * Written by disconnect and read by drainEncoder; volatile so the drain loop sees the write.
     */
    private volatile boolean formatChanged;
    private int frameRate;
    private VideoFrameListener listener;
    private int maxHeight;
    private int maxWidth;
    private MediaCodec codec;
    private Surface inputSurface;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private SurfaceRenderer frameProcessor;
    private ScreenEncodeThread thread;
    private ByteBuffer header;
    private ByteBuffer sizeBuffer;
    private int width;
    /**
     * Copy target for encoded output: 2 MiB at first and grown on demand. The listener receives
     * this same array on each call.
     */
    private byte[] buffer;
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * Runs the capture loop; its flags are volatile because other threads poll them.
     */
    class ScreenEncodeThread extends Thread {
        private volatile boolean running;
        private volatile boolean stopRequested;
        private final long timeoutUs = 10000L;

        ScreenEncodeThread() {
        }

        /**
         * An interrupt ends the sleep early and is only printed.
         */
        private void sleepFor(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks the caller, polling every 50 ms, until run() has set running or has already
         * ended; it holds no lock on this thread, which a thread needs to end. A Thread can start
         * only once, so connect creates a new thread after each release.
         */
        public void startRecording() {
            Logger.debug("ScreenMirrorVideoEncoder", "startRunning begin " + this);
            start();
            // isAlive ends the wait if run has already finished, for example after a setup
            // exception.
            while (!running && isAlive()) {
                sleepFor(50L);
            }
            Logger.debug("ScreenMirrorVideoEncoder", "startRunning over " + this);
        }

        /**
         * Waits for run() to finish, asking the renderer to stop every 50 ms, also one that is
         * still being set up, so the next thread does not share the encoder's fields with this one.
         */
        public synchronized void stopRecording() {
            Logger.debug("ScreenMirrorVideoEncoder", "stopRunning begin " + this);
            // Does nothing when run has not started or has already ended.
            if (running) {
                stopRequested = true;
                while (running) {
                    if (frameProcessor != null) {
                        frameProcessor.requestStop();
                    }
                    sleepFor(50L);
                }
                running = false;
            }
            Logger.debug("ScreenMirrorVideoEncoder", "stopRunning over " + this);
        }

        @Override
        public void run() {
            // Set before any setup so that startRecording can return.
            running = true;
            try {
                // Each pass encodes until the renderer stops, then rebuilds the encoder for the new size
                while (running && !stopRequested) {
                    // The returned flag is unused; each pass rebuilds at the current width and
                    // height.
                    updateVideoSize();
                    startEncoder();
                    frameProcessor.render();
                    // Setting codec and virtualDisplay to null keeps the catch block from
                    // releasing them again if a later pass fails.
                    if (codec != null) {
                        codec.stop();
                        codec.release();
                        codec = null;
                        if (inputSurface != null) {
                            inputSurface.release();
                        }
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                }
                stopRequested = false;
            } catch (Exception e) {
                // Any failure ends the thread after releasing what was built; finally then marks
                // the thread as stopped.
                e.printStackTrace();
                if (codec != null) {
                    codec.release();
                }
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
            } finally {
                // Runs after an exception too. Clearing frameProcessor ends drainEncoder, and
                // clearing running the wait in stopRecording.
                if (frameProcessor != null) {
                    frameProcessor.requestStop();
                }
                frameProcessor = null;
                stopRequested = false;
                running = false;
            }
        }
    }

    /**
     * Rounds up to a power-of-two multiple: alignUp(1730, 16) = (15 + 1730) & ~15 = 1744.
     */
    private int alignUp(int value, int alignment) {
        return ((alignment - 1) + value) & (~(alignment - 1));
    }

    /**
     * Only stores settings; capture starts at connect. frameRate is 60 here.
     */
    public ScreenMirrorVideoEncoder(Context context, MediaProjection mediaProjection) {
        tag = "ScreenMirrorVideoEncoder";
        buffer = new byte[2097152];
        header = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        sizeBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        bufferInfo = new MediaCodec.BufferInfo();
        maxWidth = 1920;
        maxHeight = 1080;
        frameRate = 60;
        formatChanged = false;
        projection = mediaProjection;
        this.context = context;
    }

    /**
     * Bit rate is fixed at 6291456 bits per second and AVC level 3 is requested.
     * createInputSurface must come between configure and start, and the renderer is given 60
     * directly rather than frameRate.
     */
    private void startEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 6291456);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5000);
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        this.codec = MediaCodec.createEncoderByType("video/avc");
        this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The codec's input surface is drawn on by the renderer, whose own input surface feeds the
        // virtual display.
        this.inputSurface = this.codec.createInputSurface();
        this.frameProcessor = new SurfaceRenderer(this.inputSurface, width, height, 60);
        this.frameProcessor.setListener(new SurfaceRenderer.RendererListener() {
            @Override
            public void onFrameAvailable() {
                drainEncoder();
            }

            @Override
            public void onBitmapAvailable(Bitmap bitmap) {
            }
        });
        // AUTO_MIRROR makes the virtual display show the default display's content at width ×
        // height with density 1.
        this.virtualDisplay = this.projection.createVirtualDisplay("screen", width, height, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.frameProcessor.getInputSurface(), null, null);
        this.codec.start();
    }

    /**
     * Pulls outputs while a renderer exists and stops at the first wait of 10000 µs that returns
     * nothing. Before Lollipop, buffers come from the getOutputBuffers array fetched on each pass;
     * a non-negative index is copied out and released without rendering.
     */
    private void drainEncoder() {
        while (frameProcessor != null) {
            ByteBuffer[] outputBuffers = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                outputBuffers = codec.getOutputBuffers();
            }
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                } else if (outputIndex >= 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        onOutputBuffer(bufferInfo, outputBuffers[outputIndex]);
                    } else {
                        onOutputBuffer(bufferInfo, codec.getOutputBuffer(outputIndex));
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            } else {
                codec.getOutputFormat();
            }
            // requestStop does not end this loop: output keeps being drained until the codec has
            // none ready. A later pass does not stop again for size alone, since width and height
            // were already updated.
            if (updateVideoSize() || formatChanged) {
                frameProcessor.requestStop();
                formatChanged = false;
                Logger.debug("belnenex", "encoder format changed...");
            }
        }
    }

    // Picks the encode size from the screen size; returns true when it changed
    private boolean updateVideoSize() {
        // "window" is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        // The 1920 × 1080 default is kept for every non-square screen when needsLegacySize is
        // true, whatever the orientation.
        int newWidth = 1920;
        int newHeight = 1080;
        if (screenWidth == screenHeight) {
            newWidth = maxWidth;
            newHeight = maxHeight;
        } else if (!needsLegacySize()) {
            if (screenWidth > screenHeight) {
                // Only the shorter side changes: 2400 × 1080 gives 1920 × alignUp(864, 16) = 1920
                // × 864, and 1280 × 800 gives alignUp(1728, 16) × 1080 = 1728 × 1080.
                if ((screenWidth * 1.0f) / 1920.0f > (screenHeight * 1.0f) / 1080.0f) {
                    newHeight = alignUp((screenHeight * 1920) / screenWidth, 16);
                } else {
                    newWidth = alignUp((screenWidth * 1080) / screenHeight, 16);
                }
            } else if (screenWidth * screenHeight >= 2073600) {
                newWidth = alignUp((screenWidth * 1600) / screenHeight, 16);
                newHeight = 1600;
            } else {
                newWidth = screenWidth;
                newHeight = screenHeight;
            }
        }
        // Returns false when the size is unchanged, so that drainEncoder does not stop the
        // renderer; the listener is told only about a change.
        if (width == newWidth && height == newHeight) {
            return false;
        }
        width = newWidth;
        height = newHeight;
        if (listener != null) {
            listener.onFrameVideoSizeChange(newWidth, newHeight);
        }
        Logger.debug("ScreenMirrorVideoEncoder", "Codec init with " + newWidth + " x " + newHeight + " " + screenWidth + " " + screenHeight);
        return true;
    }

    public static boolean isMediaTekPlatform() {
        // matches tests the whole string, so "mt6765" passes and "mt6765a" does not.
        if (Build.HARDWARE.matches("mt[0-9]*")) {
            Logger.debug("belnenex", "MediaTek platform");
            return true;
        }
        return false;
    }

    private boolean needsLegacySize() {
        // Server versions below the constant keep the fixed 1920 × 1080 size in updateVideoSize.
        return SourceActivity.getServerVersion() < 20210603;
    }

    @Override
    public void disconnect() {
        // Does not stop the thread; it only makes the next drain pass rebuild the encoder.
        formatChanged = true;
    }

    @Override
    public synchronized void release() {
        // Blocks until run has ended, then clears thread so a later connect starts a new one.
        if (thread != null) {
            thread.stopRecording();
            thread = null;
        }
    }

    @Override
    public synchronized void connect() {
        // A second connect while a thread exists does nothing; startRecording blocks while the
        // encoder's lock is held.
        if (thread == null) {
            thread = new ScreenEncodeThread();
            thread.startRecording();
        }
    }

    @Override
    public void setVideoFrameListener(VideoFrameListener videoFrameListener) {
        listener = videoFrameListener;
    }

    /**
     * Copies the range from offset to offset + size into buffer and passes the valid length with a
     * type code: 512 for config data, 513 for a key frame and 514 otherwise.
     */
    protected void onOutputBuffer(MediaCodec.BufferInfo bufferInfo, ByteBuffer byteBuffer) {
        if (buffer.length < bufferInfo.size) {
            buffer = new byte[bufferInfo.size];
        }
        // Setting position and limit on the codec's buffer makes get read exactly this output's
        // bytes.
        byteBuffer.position(bufferInfo.offset);
        byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
        byteBuffer.get(buffer, 0, bufferInfo.size);
        // Flag 2 marks codec config data, flag 1 a key frame
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            if (listener != null) {
                listener.onFrameVideoAvalible(buffer, bufferInfo.size, 512);
            }
            return;
        }
        // Exact equality: flags with the sync bit plus any other bit go out as 514.
        boolean isKeyFrame = bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME;
        VideoFrameListener videoFrameListener;
        if (isKeyFrame) {
            videoFrameListener = listener;
            if (videoFrameListener != null) {
                videoFrameListener.onFrameVideoAvalible(buffer, bufferInfo.size, 513);
            }
        } else {
            videoFrameListener = listener;
            if (videoFrameListener != null) {
                videoFrameListener.onFrameVideoAvalible(buffer, bufferInfo.size, 514);
            }
        }
    }
}
