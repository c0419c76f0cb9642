/*
 * Ends the screen cast with a broadcast limited to the calling app's package.
 */
package com.belnenex.api;

import android.content.Context;
import android.content.Intent;

import com.belnenex.mirror.MirrorConstants;

/**
 * The cast runs in the app's MirrorScreenCaptureService, which stops on this broadcast.
 */
class ScreenManager implements IScreen {
    @Override
    public void stopScreenMirror(Context context) {
        Intent intent = new Intent(MirrorConstants.ACTION_MIRROR_OFF);
        // setPackage keeps other apps from receiving the stop broadcast.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
