/*
 * Both getters ask the display afresh, so width and height swap after a rotation; a 1080 by 2340
 * portrait screen reports width 2340 in landscape.
 */
package com.belnenex.api.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * Full width of the default display in pixels, system bars included.
     */
    public static int getScreenWidth(Context context) {
        return getRealSize(context).x;
    }

    /**
     * Full height of the default display in pixels, system bars included.
     */
    public static int getScreenHeight(Context context) {
        return getRealSize(context).y;
    }

    private static Point getRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
