/*
 * Covers keys, pointer events sent together with the given view width and height, text input, and
 * note style and strokes.
 */
package com.belnenex.api;

import android.view.MotionEvent;

/**
 * Input for the receiver. Sends are queued and go out in call order on the SDK's own thread.
 */
public interface IEvent {
    void sendKeyEvent(int keyCode);

    void sendMouseEvent(MotionEvent event, int width, int height, float ratio);

    void sendInputText(int mode, int count, String text);

    void sendTouchEvent(MotionEvent event, int width, int height);

    void setNoteStyle(int color, int size);

    void sendNoteEvent(MotionEvent event, int width, int height);
}
