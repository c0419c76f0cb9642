/*
 * Device and platform checks as static methods: an app-op query made by reflection on the app-ops
 * service, feature and low-RAM checks, SDK-level tests, and window size in pixels chosen by SDK
 * level. It also holds static capability flags that start false and change only through their
 * setters, so readers see false until some caller stores a result.
 */
package com.belnenex.hwcar.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowMetrics;

import java.lang.reflect.Method;

public class CompatibleUtil {
    /**
     * Meant as the permission argument of isPermissionGranted, which parses it with
     * Integer.valueOf into an op code.
     */
    public static final String CODE_SYSTEM_ALERT_WINDOW = "24";

    /**
     * Public mutable static that starts as an empty string; nothing in this class writes it.
     */
    public static String APP_CACHE_FOLDER = "";

    private static boolean isChromeOS = false;
    private static boolean cameraAvailable = false;
    private static boolean cameraAutoFocusAvailable = false;
    private static boolean microphoneAvailable = false;
    private static boolean gyroscopeSensorAvailable = false;
    private static boolean acclerateSensorAvailable = false;
    private static boolean cameraFlashAvailable = false;
    private static boolean nfcAvailable = false;


    /**
     * Returns true only when checkOp reports MODE_ALLOWED for the op code, uid and package name.
     * permission must be a decimal string; a non-numeric value throws NumberFormatException, which
     * the catch turns into false, as it does for any reflection or security failure.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        try {
            Object systemService = context.getSystemService(Context.APP_OPS_SERVICE);
            if (systemService == null) {
                return false;
            } else {
                Class<?> aClass = systemService.getClass();
                // getMethod throws NoSuchMethodException instead of returning null when the method
                // is absent, so a missing checkOp also ends in the catch.
                Method checkOp = aClass.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                if (checkOp == null) {
                    return false;
                }
                // Outside an incoming binder call, Binder.getCallingUid() returns this process's
                // own uid, so on an ordinary thread the op is checked for this app.
                Object result = checkOp.invoke(systemService, Integer.valueOf(permission), Binder.getCallingUid(), context.getPackageName());
                return (Integer) result == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean isCameraExist(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isAndroidGo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.isLowRamDevice();
    }
    /**
     * Each version check means that level or newer, so a device on SDK 33 passes the Q, R, S and T
     * checks alike.
     */
    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    public static boolean isAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
    public static boolean isAndroidS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
    public static boolean isAndroidT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }


    /**
     * On R and later the width is the current window bounds minus the larger of the cutout's top
     * and left safe insets, or the full bounds width when there is no cutout. Example: bounds 2400
     * wide with a top inset of 80 and a left inset of 0 give 2320. Before R it uses the default
     * display's metrics.
     */
    public static int getScreenWidth(Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = context.getWindowManager().getCurrentWindowMetrics();
            if (context.getWindow() != null && context.getWindow().getDecorView().getRootWindowInsets() != null
                    && context.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null){
                DisplayCutout cutout = context.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                int inset = Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetLeft());
                return windowMetrics.getBounds().width()-inset;
            }

            return windowMetrics.getBounds().width();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            return displayMetrics.widthPixels;
        }
    }

    /**
     * Unlike getScreenWidth, no cutout inset is subtracted; on R and later this is the raw
     * window-bounds height.
     */
    public static int getScreenHeight(Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = context.getWindowManager().getCurrentWindowMetrics();
            return windowMetrics.getBounds().height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            return displayMetrics.heightPixels;
        }
    }

    /**
     * Each flag getter returns the last value given to its setter, or false if none was given.
     */
    public static boolean isChromeOS() {
        return isChromeOS;
    }

    public static void setChromeOS(boolean isChromeOS) {
        CompatibleUtil.isChromeOS = isChromeOS;
    }

    public static boolean isCameraAvailable() {
        return cameraAvailable;
    }

    public static void setCameraAvailable(boolean cameraAvailable) {
        CompatibleUtil.cameraAvailable = cameraAvailable;
    }

    public static boolean isCameraAutoFocusAvailable() {
        return cameraAutoFocusAvailable;
    }

    public static void setCameraAutoFocusAvailable(boolean cameraAutoFocusAvailable) {
        CompatibleUtil.cameraAutoFocusAvailable = cameraAutoFocusAvailable;
    }

    public static boolean isMicrophoneAvailable() {
        return microphoneAvailable;
    }

    public static void setMicrophoneAvailable(boolean microphoneAvailable) {
        CompatibleUtil.microphoneAvailable = microphoneAvailable;
    }

    public static boolean isCameraFlashAvailable() {
        return cameraFlashAvailable;
    }

    public static void setCameraFlashAvailable(boolean cameraFlashAvailable) {
        CompatibleUtil.cameraFlashAvailable = cameraFlashAvailable;
    }

    public static boolean isGyroscopeSensorAvailable() {
        return gyroscopeSensorAvailable;
    }

    public static void setGyroscopeSensorAvailable(boolean gyroscopeSensorAvailable) {
        CompatibleUtil.gyroscopeSensorAvailable = gyroscopeSensorAvailable;
    }

    public static boolean isAcclerateSensorAvailable() {
        return acclerateSensorAvailable;
    }

    public static void setAcclerateSensorAvailable(boolean acclerateSensorAvailable) {
        CompatibleUtil.acclerateSensorAvailable = acclerateSensorAvailable;
    }

    public static boolean isNfcAvailable() {
        return nfcAvailable;
    }

    public static void setNfcAvailable(boolean nfcAvailable) {
        CompatibleUtil.nfcAvailable = nfcAvailable;
    }

}
