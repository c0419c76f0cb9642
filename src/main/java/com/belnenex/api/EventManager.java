/*
 * Turns input calls into control-link blocks and posts them to the shared sender, so they are
 * written in call order without blocking the caller. Coordinates go out as the event's raw float
 * values next to the view size given, e.g. x=540.0 with width=1080.
 */
package com.belnenex.api;

import android.view.MotionEvent;

/**
 * IEvent as blocks on the control connection. A MotionEvent is read at once (the caller recycles
 * it) and the block is sent on the SDK's thread.
 */
class EventManager implements IEvent {
    private final DeviceManager mDevice;

    EventManager(DeviceManager device) {
        mDevice = device;
    }

    @Override
    public void sendKeyEvent(int keyCode) {
        mDevice.post(Link.block("Key", "code", keyCode));
    }

    @Override
    public void sendMouseEvent(MotionEvent event, int width, int height, float ratio) {
        // getActionMasked drops the pointer index bits, so a second finger going down sends the
        // same action value as any other; x and y are those of the first pointer.
        mDevice.post(Link.block("Mouse", "action", event.getActionMasked(), "x", event.getX(), "y", event.getY(),
                "width", width, "height", height, "ratio", ratio));
    }

    @Override
    public void sendInputText(int mode, int count, String text) {
        mDevice.post(Link.block("InputText", "mode", mode, "count", count, "text", text));
    }

    @Override
    public void sendTouchEvent(MotionEvent event, int width, int height) {
        mDevice.post(Link.block("Touch", "action", event.getActionMasked(), "x", event.getX(), "y", event.getY(),
                "width", width, "height", height));
    }

    @Override
    public void setNoteStyle(int color, int size) {
        // The color goes out as eight hex digits with alpha first, e.g. 0xFFFF0000 becomes
        // #FFFF0000, which URL encoding then turns into %23FFFF0000.
        mDevice.post(Link.block("NoteStyle", "color", String.format("#%08X", color), "size", size));
    }

    @Override
    public void sendNoteEvent(MotionEvent event, int width, int height) {
        mDevice.post(Link.block("Note", "action", event.getActionMasked(), "x", event.getX(), "y", event.getY(),
                "width", width, "height", height));
    }
}
