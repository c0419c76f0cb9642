/*
 * Wraps an ArrayBlockingQueue. Producers add without blocking, and consumers wait with a timeout
 * so a worker loop can recheck its stop flag.
 */
package com.belnenex.mirror.bean;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded frame queue between a producer and a consumer thread. A frame put into a full queue
 * is dropped.
 */
public class MediaQuene {

    private final ArrayBlockingQueue<MediaFrame> mQueue;

    public MediaQuene(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public boolean putMediaFrame(MediaFrame frame) {
        // Returns false when the queue is full, and the frame is then lost.
        return mQueue.offer(frame);
    }

    /**
     * Waits up to timeout milliseconds; null when no frame came.
     */
    public MediaFrame takeFrame(long timeout) {
        try {
            return mQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's loop can see it after receiving null.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }
}
