/*
 * Maps three actions to the four callback methods, with the disconnected action split by its
 * status extra.
 */
package com.belnenex.mirror.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenex.mirror.MirrorConstants;

/**
 * Turns PlayControl's local broadcasts into the callback's calls, on the main thread, between
 * register() and unregister().
 */
public class TVMirrorListener {
    /**
     * Action that PlayControl uses for the receiver's screen size. The extra keys below are shared
     * with PlayControl.
     */
    public static final String ACTION_TV_MIRROR_SCREEN_INFO = "com.belnenex.action.mirror.screen_info";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";

    public interface TVMirrorExceptionCallback {
        void onTVMirrorTimeout();

        void onTVMirrorSuccess();

        void onTVMirrorFailed();

        void onTVMirrorScreenInfo(int width, int height);
    }

    private final Context mContext;
    private final TVMirrorExceptionCallback mCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_TV_MIRROR_SCREEN_INFO.equals(action)) {
                // Missing extras arrive as 0.
                mCallback.onTVMirrorScreenInfo(intent.getIntExtra(EXTRA_WIDTH, 0),
                        intent.getIntExtra(EXTRA_HEIGHT, 0));
            } else if (MirrorConstants.ACTION_MIRROR_CONNECTED.equals(action)) {
                mCallback.onTVMirrorSuccess();
            } else if (MirrorConstants.ACTION_MIRROR_DISCONNECTED.equals(action)) {
                // No stream in time is a timeout; any other end of the stream is a failure.
                if (intent.getIntExtra(EXTRA_STATUS, MirrorConstants.STATUS_MIRROR_DISCONNECTED)
                        == MirrorConstants.STATUS_ERROR_STREAM_H264_CONNECT) {
                    // Also reached when PlayControl cannot open its ports, since it reports the
                    // same status.
                    mCallback.onTVMirrorTimeout();
                } else {
                    // A missing status counts as STATUS_MIRROR_DISCONNECTED, so it lands here.
                    mCallback.onTVMirrorFailed();
                }
            }
        }
    };

    public TVMirrorListener(Context context, TVMirrorExceptionCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ACTION_TV_MIRROR_SCREEN_INFO);
        filter.addAction(MirrorConstants.ACTION_MIRROR_CONNECTED);
        filter.addAction(MirrorConstants.ACTION_MIRROR_DISCONNECTED);
        // Broadcasts sent before this call are not replayed.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    public void unregister() {
        // Once this has run, no callbacks arrive.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }
}
