// Stand-in for AndroidAutoSize (me.jessyan.autosize), which no registry here serves.
package me.jessyan.autosize.utils;

import android.util.Log;

public final class AutoSizeLog {

    private AutoSizeLog() {
    }

    public static void d(String message) {
        // Always logs; the library logs only when its logging is switched on.
        Log.d("AndroidAutoSize", message);
    }
}
