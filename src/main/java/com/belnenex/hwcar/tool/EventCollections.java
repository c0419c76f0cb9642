/*
 * Event posted on the EventBus; subscribers compare its single int mark with the constants here to
 * tell events apart.
 */
package com.belnenex.hwcar.tool;

public class EventCollections {
    public static final int EVENT_FINISH_HOST_SERVICE = 1;
    public static final int EVENT_CAR_PIC_MODE_CHANGED = 2;
    public static final int EVENT_START_SEARCH_P2P = 3;
    private int eventMark;
    public EventCollections(int mark){
        eventMark = mark;
    }

    public int getEventMark() {
        return eventMark;
    }
}
