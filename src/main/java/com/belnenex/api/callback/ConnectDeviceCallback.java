/*
 * Reports a connect outcome; both calls run on the thread that called the connect method.
 */
package com.belnenex.api.callback;

import com.belnenex.api.bean.Device;
import com.belnenex.api.utils.BelneNexException;

public interface ConnectDeviceCallback {
    void onSuccess(Device device);

    void onError(BelneNexException e);
}
