/*
 * Holder for a single tapped row position, set at construction and read through getPosition.
 */
package com.belnenex.hwcar.p2p;

public class PeerOnClickEvent {
    private int position;

    public int getPosition() {
        return position;
    }

    public PeerOnClickEvent(int position) {
        this.position = position;
    }
}
