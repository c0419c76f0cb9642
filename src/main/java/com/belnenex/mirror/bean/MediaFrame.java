/*
 * Immutable value holding one frame's bytes together with its type, timestamp and key-frame flag.
 */
package com.belnenex.mirror.bean;

/**
 * One media buffer passed between the cast's threads. The bytes are copied, so the producer may
 * reuse its buffer at once.
 */
public class MediaFrame {

    private final byte[] data;
    private final int dataLen;
    private final int type;
    /**
     * Milliseconds. The constructor takes an int, so a timestamp passed in by the caller is
     * limited to int range, while the default comes from the long uptime clock.
     */
    private final long pts;
    private final boolean isKeyFrame;

    public MediaFrame(byte[] data, int len, int type, int pts, boolean isKeyFrame) {
        this.data = new byte[len];
        // Copies only the first len bytes. A len larger than data.length throws an
        // IndexOutOfBoundsException.
        System.arraycopy(data, 0, this.data, 0, len);
        this.dataLen = len;
        this.type = type;
        this.isKeyFrame = isKeyFrame;
        // A pts of 0 means "now", in milliseconds since boot.
        this.pts = pts != 0 ? pts : android.os.SystemClock.uptimeMillis();
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return dataLen;
    }

    public int getType() {
        return type;
    }

    public long getPts() {
        return pts;
    }

    public boolean isKeyFrame() {
        return isKeyFrame;
    }
}
