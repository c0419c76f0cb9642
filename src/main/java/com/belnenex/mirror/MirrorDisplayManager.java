/*
 * Process-wide holder for one MediaProjection, created eagerly. The synchronized setter and getter
 * let the main thread and the service see the latest value, and null means no capture is granted.
 */
package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Holds the screen-capture MediaProjection for the process: MainActivity sets it below Android Q,
 * MirrorScreenCaptureService sets it from the capture result on Q and later, and the cast's
 * encoders read it.
 */
public class MirrorDisplayManager {

    private static final MirrorDisplayManager ourInstance = new MirrorDisplayManager();
    private MediaProjection mMediaProjection;

    public static MirrorDisplayManager getInstance() {
        return ourInstance;
    }

    private MirrorDisplayManager() {
    }

    public synchronized void setMediaProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    public synchronized MediaProjection getMediaProjection() {
        return mMediaProjection;
    }
}
