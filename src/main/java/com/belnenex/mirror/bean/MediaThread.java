/*
 * Base class for a stoppable worker: subclasses loop in doWork and check isReady() to know when to
 * end.
 */
package com.belnenex.mirror.bean;

/**
 * A worker thread whose doWork loops while isReady(); stopWork clears the flag and waits up to
 * 2 s for the thread to end, so doWork must wait in short steps.
 */
public abstract class MediaThread extends Thread {

    private volatile boolean mReady = false;

    protected abstract void doWork();

    @Override
    public void run() {
        doWork();
    }

    public void startWork() {
        // The flag is set before start(), so the first isReady() check in doWork is already true.
        mReady = true;
        start();
    }

    public void stopWork() {
        mReady = false;
        try {
            // After two seconds stopWork returns, even if the thread is still running.
            join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isReady() {
        return mReady;
    }
}
