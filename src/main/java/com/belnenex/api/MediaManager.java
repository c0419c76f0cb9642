/*
 * Sends the volume as a block through the shared sender, passing the value on as given.
 */
package com.belnenex.api;

class MediaManager implements IMedia {
    private final DeviceManager mDevice;

    MediaManager(DeviceManager device) {
        mDevice = device;
    }

    @Override
    public void setVolume(int volume) {
        mDevice.post(Link.block("Volume", "volume", volume));
    }
}
