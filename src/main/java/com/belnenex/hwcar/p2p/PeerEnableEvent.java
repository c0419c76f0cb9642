/*
 * Holder for one flag telling whether peer-to-peer is enabled, set only at construction.
 */
package com.belnenex.hwcar.p2p;

public class PeerEnableEvent {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public PeerEnableEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
