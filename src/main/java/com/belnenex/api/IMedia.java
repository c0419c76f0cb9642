/*
 * Covers media; only the receiver's volume can be set.
 */
package com.belnenex.api;

public interface IMedia {
    /**
     * @param volume 0 to Consts.MAX_VOLUME
     */
    void setVolume(int volume);
}
