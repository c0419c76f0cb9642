/*
 * Reports a search once, on the search's own thread: the found receivers, possibly none, or the
 * error.
 */
package com.belnenex.api.callback;

import com.belnenex.api.bean.Device;
import com.belnenex.api.utils.BelneNexException;

import java.util.List;

public interface FindDeviceCallback {
    void onSuccess(List<Device> devices);

    void onError(BelneNexException e);
}
