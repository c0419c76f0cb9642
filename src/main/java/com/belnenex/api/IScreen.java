/*
 * Takes a Context because the stop is a broadcast scoped to that context's package.
 */
package com.belnenex.api;

import android.content.Context;

public interface IScreen {
    /**
     * Stops casting this phone's screen to the receiver.
     */
    void stopScreenMirror(Context context);
}
