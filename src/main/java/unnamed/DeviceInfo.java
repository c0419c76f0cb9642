/*
 * Static helpers that collect device diagnostics as plain values: data-partition storage in bytes,
 * the app's files directory path, a throwable's trace with its causes as text, the telephony
 * device id, and a text report of Build fields and default-display metrics. The device-id and
 * report lookups turn failures into null or a fixed string instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public final class DeviceInfo {
    public static long getAvailableStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        // blockSize is a long, so the int block count is multiplied in long arithmetic; 1,000,000
        // blocks of 4096 bytes give 4,096,000,000, which is beyond int range.
        return statFs.getAvailableBlocks() * blockSize;
    }

    public static String getFilesDirPath(Context context) {
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            return filesDir.getAbsolutePath();
        }
        // Returns null when the context has no files directory.
        return null;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // throwable must not be null. Each cause is printed again as its own trace, after the full
        // trace of the throwable that wraps it.
        do {
            throwable.printStackTrace(printWriter);
            throwable = throwable.getCause();
        } while (throwable != null);
        String trace = stringWriter.toString();
        printWriter.close();
        return trace;
    }

    public static long getTotalStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        return statFs.getBlockCount() * blockSize;
    }

    public static String getDeviceId(Context context) {
        try {
            // "phone" is the value of Context.TELEPHONY_SERVICE. Any RuntimeException, such as a
            // SecurityException when the permission is missing, yields null.
            return ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getDisplayDetails(Context context) {
        try {
            Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(displayMetrics);
            StringBuilder sb = new StringBuilder();
            // Writes one "name:value" line per field; get(null) reads static fields only, so a
            // field whose read throws is skipped by the empty catch.
            Field[] declaredFields = Build.class.getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            while (i < length) {
                Field field = declaredFields[i];
                try {
                    field.setAccessible(true);
                    sb.append(field.getName() + ":");
                    sb.append(field.get(null));
                    sb.append('\n');
                } catch (Exception ignored) {
                }
                i++;
            }
            // Version fields get the prefix "VERSION.", giving lines such as "VERSION.SDK_INT:"
            // followed by the value.
            for (Field versionField : Build.VERSION.class.getDeclaredFields()) {
                try {
                    versionField.setAccessible(true);
                    sb.append("VERSION.");
                    sb.append(versionField.getName() + ":");
                    sb.append(versionField.get(null));
                    sb.append('\n');
                } catch (Exception ignored) {
                }
            }
            sb.append("width:").append(defaultDisplay.getWidth()).append('\n');
            sb.append("height:").append(defaultDisplay.getHeight()).append('\n');
            sb.append("pixelFormat:").append(defaultDisplay.getPixelFormat()).append('\n');
            sb.append("refreshRate:").append(defaultDisplay.getRefreshRate()).append("fps").append('\n');
            sb.append("metrics.density:x").append(displayMetrics.density).append('\n');
            sb.append("metrics.scaledDensity:x").append(displayMetrics.scaledDensity).append('\n');
            sb.append("metrics.widthPixels:").append(displayMetrics.widthPixels).append('\n');
            sb.append("metrics.heightPixels:").append(displayMetrics.heightPixels).append('\n');
            sb.append("metrics.xdpi:").append(displayMetrics.xdpi).append('\n');
            sb.append("metrics.ydpi:").append(displayMetrics.ydpi).append('\n');
            return sb.toString();
        } catch (Exception ignored) {
            // Any failure outside the per-field catches, such as a missing window service,
            // replaces the whole report with this fixed text.
            return "DisplayDetails:null";
        }
    }
}
