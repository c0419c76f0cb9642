/*
 * Immutable holder for one int event mark set in the constructor, which accepts any int, not just
 * the two EVENT_ values.
 */
package com.belnenex.api.bean;

public class BelneNexLibEvent {
    public static final int EVENT_REMOVE_FLOAT_WIN = 0;
    public static final int EVENT_SHOW_FLOAT_WIN = 1;
    private int eventMark;
    public BelneNexLibEvent(int mark){
        this.eventMark = mark;
    }

    public int getEventMark() {
        return eventMark;
    }
}
