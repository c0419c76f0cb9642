package com.belnenex.hwcar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belnenex.mirror.MirrorConstants;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the cast service's MirrorConstants.ACTION_MIRROR_CONNECTED / ACTION_MIRROR_DISCONNECTED
 * broadcasts into Callback.onCastStateChanged for every registered callback. One receiver for the
 * process, registered on the application context by the first initListener.
 */
public class CastStateListener {

    public interface Callback {
        void onCastStateChanged(boolean isStarted);
    }

    private static final CastStateListener singleton = new CastStateListener();

    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isStarted = MirrorConstants.ACTION_MIRROR_CONNECTED.equals(intent.getAction());
            for (Callback callback : callbacks) {
                callback.onCastStateChanged(isStarted);
            }
        }
    };

    public static CastStateListener getSingleton() {
        return singleton;
    }

    private CastStateListener() {
    }

    public synchronized void initListener(Context context) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(MirrorConstants.ACTION_MIRROR_CONNECTED);
        filter.addAction(MirrorConstants.ACTION_MIRROR_DISCONNECTED);
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    /**
     * A callback registered again is kept once.
     */
    public void registerCallback(Callback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }
}
