/*
 * Finds devices through the SDK device manager and publishes them, sorted by DeviceComparator, in
 * a LiveData list for the UI. getDevices must be called before loadDevices, because the discovery
 * callback posts into the devices field that getDevices creates.
 */
package com.belnenex.hwcar.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.FindDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.hwcar.tool.DeviceComparator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class DevicesViewModel extends ESBaseViewModel {
    private String TAG = "DevicesViewModel";
    private MutableLiveData<Boolean> connectSuccess;
    private MutableLiveData<List<Device>> devices;

    /**
     * Creates the LiveData on first access, so every later call returns the same instance.
     */
    public MutableLiveData<List<Device>> getDevices() {
        if (devices == null) {
            devices = new MutableLiveData<>();
        }
        return devices;
    }

    public void loadDevices(Context context) {
        // Setup for when init has not run: only the device manager and the executor are created
        // here, not the Wi-Fi or screen managers.
        if (mDeviceManager == null) {
            mDeviceManager = BelneNexAPI.init(context).device();
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        mDeviceManager.findDevices(new FindDeviceCallback() {
            @Override
            public void onSuccess(List<Device> dev) {
                // Sorts the list in place. postValue hands it to observers on the main thread, so
                // the callback may run on any thread. On error the failure is only logged, and
                // observers get no value.
                Collections.sort(dev, new DeviceComparator());
                devices.postValue(dev);
            }

            @Override
            public void onError(BelneNexException exception) {
                Log.d(TAG, "find device exception=" + exception);
            }
        });
    }
}
