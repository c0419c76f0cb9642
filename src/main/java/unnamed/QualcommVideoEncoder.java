/*
 * Mirrors the screen through a MediaProjection into an H.264 ("video/avc") encoder and passes each
 * encoded buffer to a VideoFrameListener. connect starts a QualcommEncodeThread whose run loop
 * picks a size, builds the codec, renderer and virtual display, and then blocks in the renderer's
 * render(); the renderer's frame callback calls drainEncoder to pull output. A new screen size, or
 * the formatChanged flag set by disconnect, makes drainEncoder stop the renderer, and run rebuilds
 * the whole pipeline at the current size. release stops the thread and waits for it; connect and
 * release synchronize on the encoder.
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
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belnenex.linedisplay.client.KeepAliveService;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QualcommVideoEncoder implements ClientCallback {
    private static final String TAG = "VideoEncoderQualcomm";
    private static final int CODE_256 = 256;
    private static final int CODE_257 = 257;
    private static final int CODE_258 = 258;
    private static final int CODE_259 = 259;
    private static final int CODE_260 = 260;
    private VideoFrameListener listener;
    private MediaCodec codec;
    private boolean restarting;
    private boolean running;
    private boolean pendingRestart;
    private String label;
    private Surface inputSurface;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private SurfaceRenderer frameProcessor;
    private QualcommEncodeThread thread;
    private WindowManager windowManager;
    private ByteBuffer header;
    private ByteBuffer sizeBuffer;
    private int frameCounter;
    private MediaCodec.BufferInfo bufferInfo;
    private Context context;
    private int height;
    /**
     * Written by disconnect and read by drainEncoder; volatile so the drain loop sees a write made
     * by the thread that calls disconnect.
     */
    private volatile boolean formatChanged;
    private int frameRate;
    /**
     * maxWidth and maxHeight set the size for square screens and select the bitrate tier.
     */
    private int maxHeight;
    private int width;
    private int maxWidth;
    /**
     * Copy target for each encoded output. It starts at 2 MiB and is replaced by a larger array
     * when an output exceeds it; the listener gets this same array on every call.
     */
    private byte[] buffer;
    /**
     * Last display rotation reported to the listener; drainEncoder compares the current rotation
     * with it on each pass.
     */
    private int rotation;
    private boolean stopped;
    private Socket socket;

    /**
     * Rounds value up to a multiple of alignment, which must be a power of two for the mask to
     * work: alignUp(865, 16) = (15 + 865) & ~15 = 880, and 864 stays 864.
     */
    private int alignUp(int value, int alignment) {
        return ((alignment - 1) + value) & (~(alignment - 1));
    }

    /**
     * The order is required: createInputSurface must come between configure and start. The virtual
     * display is created before start and draws into the renderer's input surface, not straight
     * into the codec.
     */
    private void prepareEncoder(Context context) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // KEY_I_FRAME_INTERVAL is given in seconds, so 5000 spaces key frames far apart.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5000);
        codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        frameProcessor = new SurfaceRenderer(inputSurface, width, height, frameRate);
        // Each frame that the renderer reports triggers drainEncoder, so codec output is pulled as
        // frames arrive.
        frameProcessor.setListener(new SurfaceRenderer.RendererListener() {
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
        virtualDisplay = projection.createVirtualDisplay("screen", width, height, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, frameProcessor.getInputSurface(), null, null);
        codec.start();
        Log.d(TAG, String.format("prepareEncoder %dx%d-%d,%d", width, height, frameRate, computeBitrate()));
    }

    // Picks the encode size from the screen size; returns true when it changed
    private boolean updateVideoSize() {
        Display defaultDisplay = this.windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        // Both KeepAliveService values must be positive to replace the real display size.
        if (KeepAliveService.getScreenWidth() > 0 && KeepAliveService.getScreenHeight() > 0) {
            screenWidth = KeepAliveService.getScreenWidth();
            screenHeight = KeepAliveService.getScreenHeight();
        }
        int newWidth;
        int newHeight;
        // A square screen uses maxWidth × maxHeight, which the constructor sets to 1920 × 1080.
        if (screenWidth == screenHeight) {
            newWidth = maxWidth;
            newHeight = maxHeight;
        } else if (screenWidth > screenHeight) {
            // A landscape screen fits inside 1920 × 1080 by its larger ratio. 2400 × 1080 gives
            // 1.25 > 1.0, so the size is 1920 × alignUp(864, 16) = 1920 × 864; 1280 × 800 gives
            // 0.67 < 0.74, so it is alignUp(1728, 16) × 1080 = 1728 × 1080.
            if ((screenWidth * 1.0f) / 1920.0f > (screenHeight * 1.0f) / 1080.0f) {
                newWidth = 1920;
                newHeight = alignUp((screenHeight * 1920) / screenWidth, 16);
            } else {
                newHeight = 1080;
                newWidth = alignUp((screenWidth * 1080) / screenHeight, 16);
            }
        } else {
            // A portrait screen is always 720 wide. 1080 × 2400 gives 720 × alignUp(1600, 16) =
            // 720 × 1600, since the integer division happens before rounding.
            newWidth = 720;
            newHeight = alignUp((screenHeight * 720) / screenWidth, 16);
        }
        // When the size is unchanged the method returns false and the caller keeps the running
        // encoder; rotation and the listener are updated only on a change.
        if (width == newWidth && height == newHeight) {
            return false;
        }
        width = newWidth;
        height = newHeight;
        rotation = windowManager.getDefaultDisplay().getRotation();
        VideoFrameListener videoFrameListener = listener;
        if (videoFrameListener != null) {
            videoFrameListener.onFrameVideoSizeChange(newWidth, newHeight);
        }
        Log.d(TAG, "Codec init with " + newWidth + " x " + newHeight + " " + screenWidth + " " + screenHeight);
        return true;
    }

    /**
     * Bit rate in bits per second. It is 3145728 unless maxWidth × maxHeight is at least 2073600
     * (1920 × 1080); in that case 30 fps gives 4194304 and 60 fps 8388608, while 20 fps and other
     * rates keep 3145728. With the constructor's 1920 × 1080 at 30 fps the result is 4194304.
     */
    private int computeBitrate() {
        int bitrate = 3145728;
        if (maxWidth * maxHeight >= 2073600) {
            if (frameRate != 20) {
                if (frameRate != 30) {
                    if (frameRate == 60) {
                        bitrate = 8388608;
                    }
                } else {
                    bitrate = 4194304;
                }
            }
        }
        return bitrate;
    }

    /**
     * Pulls ready outputs until none arrives within 10000 µs, then returns to the renderer. Before
     * Lollipop, buffers come from the array that getOutputBuffers returns, fetched again on each
     * pass. A non-negative index is copied out and released without rendering; a format change
     * only reads the new format; other negative codes start another pass.
     */
    private void drainEncoder() {
        while (frameProcessor.isRunning()) {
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
            // A rotation alone only reports the current size to the listener again; the encoder
            // keeps running.
            int currentRotation = windowManager.getDefaultDisplay().getRotation();
            if (listener != null && rotation != currentRotation) {
                rotation = currentRotation;
                listener.onFrameVideoSizeChange(width, height);
            }
            // A new size or a disconnect ends this encoder: requestStop asks the renderer to stop,
            // and once render() returns, run releases the codec and display and builds new ones.
            // formatChanged is cleared first so one disconnect causes one rebuild.
            if (updateVideoSize() || formatChanged) {
                formatChanged = false;
                frameProcessor.requestStop();
                Log.d(TAG, "encoder format changed...");
                return;
            }
        }
    }

    @Override
    public synchronized void connect() {
        // A second connect while a thread exists does nothing. startRecording blocks while the
        // encoder's lock is held.
        if (thread == null) {
            thread = new QualcommEncodeThread();
            thread.startRecording();
        }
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
    public void setVideoFrameListener(VideoFrameListener videoFrameListener) {
        listener = videoFrameListener;
    }

    /**
     * Only stores settings; nothing is captured until connect.
     */
    public QualcommVideoEncoder(Context context, MediaProjection mediaProjection) {
        buffer = new byte[2097152];
        header = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        sizeBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        frameCounter = 0;
        bufferInfo = new MediaCodec.BufferInfo();
        maxWidth = 1920;
        maxHeight = 1080;
        frameRate = 30;
        rotation = 0;
        formatChanged = false;
        pendingRestart = false;
        projection = mediaProjection;
        this.context = context;
        // "window" is the value of Context.WINDOW_SERVICE.
        windowManager = (WindowManager) context.getSystemService("window");
        Log.d(TAG, "MirrorVideoEncoderQualcomm platform");
    }

    /**
     * Hands the listener the array, the valid length and a type code: 512 for config data, 513 for
     * a key frame and 514 for any other frame. Bytes past info.size are left over from earlier
     * outputs.
     */
    protected void onOutputBuffer(MediaCodec.BufferInfo info, ByteBuffer byteBuffer) {
        if (buffer.length < info.size) {
            buffer = new byte[info.size];
        }
        // Setting position and limit on the codec's buffer makes get read exactly this output's
        // bytes.
        byteBuffer.position(info.offset);
        byteBuffer.limit(info.offset + info.size);
        byteBuffer.get(buffer, 0, info.size);
        // Flag 2 marks codec config data, flag 1 a key frame
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            VideoFrameListener videoFrameListener = listener;
            if (videoFrameListener != null) {
                videoFrameListener.onFrameVideoAvalible(buffer, info.size, 512);
                return;
            }
            return;
        }
        // The test is exact equality, so flags with the sync bit plus any other bit are passed on
        // as 514.
        boolean isKeyFrame = info.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME;
        if (isKeyFrame) {
            VideoFrameListener keyFrameListener = listener;
            if (keyFrameListener != null) {
                keyFrameListener.onFrameVideoAvalible(buffer, info.size, 513);
            }
        } else {
            VideoFrameListener frameListener = listener;
            if (frameListener != null) {
                frameListener.onFrameVideoAvalible(buffer, info.size, 514);
            }
        }
    }

    /**
     * Runs the capture loop. Its flags are volatile because startRecording and stopRecording poll
     * them from other threads.
     */
    class QualcommEncodeThread extends Thread {
        private volatile boolean running;
        private volatile boolean stopRequested;
        private final long timeoutUs = 10000;

        QualcommEncodeThread() {
        }

        /**
         * Closes the encoder's socket field; the field is set to null only when close succeeds.
         */
        private void closeSocket() {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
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
         * Blocks the caller, polling every 50 ms, until run() sets running or has already ended;
         * it holds no lock on this thread, which a thread needs to end. A Thread can start only
         * once, so connect creates a new one after each release.
         */
        public void startRecording() {
            Log.d(TAG, "startRunning begin " + this);
            start();
            // isAlive ends the wait if run has already finished, for example after a setup
            // exception.
            while (!running && isAlive()) {
                sleepFor(50);
            }
            Log.d(TAG, "startRunning over " + this);
        }

        /**
         * Closes the socket, then asks the renderer to stop every 50 ms until run() has ended, so
         * the next thread does not share the encoder's fields with this one.
         */
        public synchronized void stopRecording() {
            Log.d(TAG, "stop running...begin " + this);
            // If run has not set running or has already ended, the call does nothing.
            if (running) {
                stopRequested = true;
                closeSocket();
                // requestStop is repeated because prepareEncoder may create a new renderer after
                // the first request.
                while (running) {
                    Log.d(TAG, "stop running++++begin");
                    if (frameProcessor != null) {
                        frameProcessor.requestStop();
                    }
                    Log.d(TAG, "stop running++++over");
                    sleepFor(50);
                }
                running = false;
            }
        }

        @Override
        public void run() {
            // Set before any setup so that startRecording can return.
            running = true;
            try {
                // Each pass encodes until the renderer stops, then rebuilds the encoder for the new size
                while (running && !stopRequested) {
                    // The result of updateVideoSize is not needed here, because each pass rebuilds
                    // the encoder at the current width and height.
                    updateVideoSize();
                    prepareEncoder(context);
                    frameProcessor.render();
                    // Stop comes before release. Setting codec and virtualDisplay to null keeps
                    // the catch block from releasing them again if the next pass fails.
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
                // A failure in setup or encoding ends the thread; whatever was built is released
                // here, and finally marks the thread as stopped.
                e.printStackTrace();
                Log.e(TAG, "encode error");
                if (codec != null) {
                    codec.release();
                }
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
            } finally {
                // Runs after an exception as well. Clearing running ends the wait loop in
                // stopRecording.
                if (frameProcessor != null) {
                    frameProcessor.requestStop();
                }
                frameProcessor = null;
                stopRequested = false;
                running = false;
            }
        }
    }
}
