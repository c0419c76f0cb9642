/*
 * Forwards remote-control input to the connected device through the SDK's event manager: key
 * codes, touch events sent as mouse events, and typed text. init must be called before any of the
 * send methods, because they use the event manager that init creates.
 */
package com.belnenex.hwcar.viewmodel;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;

import androidx.lifecycle.ViewModel;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.IEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteControlViewModel extends ViewModel {
    private IDevice mDeviceManager;
    private ExecutorService mExecutorService;
    private AudioManager audioManager;
    private IEvent mEventManager;

    public void init(Context context) {
        mDeviceManager = BelneNexAPI.init(context).device();
        mEventManager = BelneNexAPI.init(context).event();
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public void sendKeyCode(int keyCode) {
        mEventManager.sendKeyEvent(keyCode);
    }

    public void sendMouseEvent(MotionEvent event, int width, int height) {
        // Passes the touch event and the view size to the SDK together with a fixed 1.5f factor.
        mEventManager.sendMouseEvent(event, width, height, 1.5f);
    }

    public void sendInputText(int mode, int count, String text) {
        // mode, count and text are passed to the event manager unchanged.
        mEventManager.sendInputText(mode, count, text);
    }

}
