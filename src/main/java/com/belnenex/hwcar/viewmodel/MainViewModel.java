/*
 * Adds the main screen's own state to the shared connection logic: whether a device is connected,
 * whether casting is active, the discovered device list, and volume control. Cast state comes from
 * the CastStateListener singleton. getCastStarted registers a callback that posts each change, and
 * stopListenCastState removes it. disconnect extends the base version by also stopping the
 * heartbeat and posting rxConnected false.
 */
package com.belnenex.hwcar.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IMedia;
import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.FindDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.hwcar.receiver.CastStateListener;
import com.belnenex.hwcar.tool.DeviceComparator;
import com.belnenex.hwcar.tool.BelneNexUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class MainViewModel extends ESBaseViewModel {
    private final String TAG = "mainVM";
    private MutableLiveData<Boolean> castStarted;
    private MutableLiveData<Boolean> rxConnected;
    private MutableLiveData<List<Device>> devices;
    private CastStateListener castStateListener;
    private IMedia mediaManager;
    /**
     * Posts only once castStarted exists, so changes that arrive before getCastStarted is called
     * are dropped.
     */
    private CastStateListener.Callback callback = new CastStateListener.Callback() {
        @Override
        public void onCastStateChanged(boolean isStarted) {
            if (castStarted != null) {
                castStarted.postValue(isStarted);
            }
        }
    };

    @Override
    public void init(Context context) {
        super.init(context);
        mediaManager = BelneNexAPI.init(context).media();
        getDevices();
    }

    /**
     * Refreshes the value with the current connection status on every call. It uses setValue, so
     * it must be called on the main thread.
     */
    public MutableLiveData<Boolean> getRxConnected(Context pContext) {
        if (rxConnected == null) {
            rxConnected = new MutableLiveData<>();
        }
        if (mDeviceManager == null) {
            mDeviceManager = BelneNexAPI.init(pContext).device();
        }
        rxConnected.setValue(mDeviceManager.isDeviceConnect());
        return rxConnected;
    }

    public void startListenCastState(Context pContext) {
        castStateListener = CastStateListener.getSingleton();
        castStateListener.initListener(pContext);
        castStateListener.registerCallback(callback);
    }

    /**
     * startListenCastState must have run first, because castStateListener is used directly.
     */
    public void stopListenCastState() {
        if (callback != null) {
            castStateListener.unregisterCallback(callback);
        }
    }

    public void setVol(int progress) {
        mediaManager.setVolume(progress);
    }

    /**
     * Each call runs startListenCastState again on the singleton listener.
     */
    public MutableLiveData<Boolean> getCastStarted(Context pContext) {
        if (castStarted == null) {
            castStarted = new MutableLiveData<>();
        }
        startListenCastState(pContext);
        return castStarted;
    }

    public MutableLiveData<List<Device>> getDevices() {
        if (devices == null) {
            devices = new MutableLiveData<>();
        }
        return devices;
    }

    /**
     * Uses the same discovery as the other device list: results are sorted, then posted, and
     * errors are only logged.
     */
    public void loadDevices(Context context) {
        if (mDeviceManager == null) {
            mDeviceManager = BelneNexAPI.init(context).device();
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        mDeviceManager.findDevices(new FindDeviceCallback() {
            @Override
            public void onSuccess(List<Device> dev) {
                Collections.sort(dev, new DeviceComparator());
                devices.postValue(dev);
            }

            @Override
            public void onError(BelneNexException exception) {
                Log.d(TAG, "find device exception=" + exception);
            }
        });
    }

    @Override
    public void disconnect() {
        // rxConnected must already exist, which means getRxConnected has been called before
        // disconnecting.
        super.disconnect();
        BelneNexUtil.stopHostHeartBeat();
        rxConnected.postValue(false);
    }
}
