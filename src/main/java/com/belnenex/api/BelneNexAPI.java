/*
 * Holds the process-wide SDK instance and the managers behind it. init creates the instance once,
 * then moves it to the caller's Application context. When that context differs from the one held,
 * the current receiver session is dropped and the storage path is chosen again. The device, event
 * and media managers share one DeviceManager, and through it one single-thread sender.
 */
package com.belnenex.api;

import android.content.Context;
import android.os.Environment;

import com.belnenex.api.utils.StorageUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry to the receiver SDK: one instance per process, whatever context init is given.
 */
public class BelneNexAPI {
    private static BelneNexAPI sInstance;
    private Context mContext;
    private final DeviceManager mDevice;
    private final EventManager mEvent;
    private final MediaManager mMedia;
    private final ScreenManager mScreen;

    private BelneNexAPI() {
        // one thread sends everything that callers do not wait for, in call order
        ExecutorService sender = Executors.newSingleThreadExecutor();
        mDevice = new DeviceManager(this, sender);
        mEvent = new EventManager(mDevice);
        mMedia = new MediaManager(mDevice);
        mScreen = new ScreenManager();
    }

    public static synchronized BelneNexAPI init(Context context) {
        if (sInstance == null) {
            sInstance = new BelneNexAPI();
        }
        // The application context is compared, not the one passed in, so calling init from each
        // Activity does not count as a change.
        Context app = context.getApplicationContext();
        if (sInstance.mContext != app) {
            // a new Application is a new run of the app: no link of the old one is kept
            if (sInstance.mContext != null) {
                // With no current device the ip is null, and disconnectDevice returns at once
                // because it needs a device with a matching address.
                sInstance.mDevice.disconnectDevice(sInstance.mDevice.getCurrentDevice() == null ? null
                        : sInstance.mDevice.getCurrentDevice().getIpAddress());
            }
            sInstance.mContext = app;
            File dir = app.getExternalFilesDir(null);
            StorageUtils.appSpecificPath = (dir != null && Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState(dir)) ? dir : app.getFilesDir()).getAbsolutePath();
        }
        return sInstance;
    }

    Context getContext() {
        return mContext;
    }

    public IDevice device() {
        return mDevice;
    }

    public IEvent event() {
        return mEvent;
    }

    public IMedia media() {
        return mMedia;
    }

    public IScreen screen() {
        return mScreen;
    }
}
