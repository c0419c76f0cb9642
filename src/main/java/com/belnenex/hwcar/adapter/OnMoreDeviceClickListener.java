/*
 * Callback with no arguments, fired by DeviceAdapter when its footer row is tapped.
 */
package com.belnenex.hwcar.adapter;

public interface OnMoreDeviceClickListener {

    /**
     * 点击列表脚部，显示更多设备的点击事件
     */
    void onMoreDeviceClicked();
}
