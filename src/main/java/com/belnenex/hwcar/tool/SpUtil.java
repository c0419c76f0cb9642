/*
 * Reads and writes boolean, string and int values in one private preferences file named "config".
 * The first call opens the file and caches it in a static field, and every later call reuses that
 * field. Boolean writes use apply, which returns at once and writes to disk in the background,
 * while string and int writes use commit, which writes synchronously on the calling thread. Key
 * holds the key names used with these methods.
 */
package com.belnenex.hwcar.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private static SharedPreferences sp;

    public static void putBoolean(Context context, String key, boolean value) {

        // Only the Context passed on the first call is used to open the file; later contexts
        // matter only when that first call has not happened yet.
        if (sp == null) {
            sp = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        sp.edit().putBoolean(key, value).apply();

    }


    public static boolean getBoolean(Context context, String key,
            boolean defValue) {

        if (sp == null) {
            sp = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        // An absent key returns the given default; it is not written back.
        return sp.getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {

        if (sp == null) {
            sp = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        sp.edit().putString(key, value).commit();

    }

    public static String getString(Context context, String key,
            String defValue) {

        if (sp == null) {
            sp = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        return sp.getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {

        if (sp == null) {
            sp = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        sp.edit().putInt(key, value).commit();

    }

    public static int getInt(Context context, String key,
            int defValue) {

        if (sp == null) {
            sp = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        return sp.getInt(key, defValue);
    }

    /**
     * Key names shared by callers, so a read and a write of the same setting use the same string.
     */
    public interface Key {
        String KEY_DEVICE_NAME = "deviceName";
        String KEY_DEVICE_IP = "deviceIp";
        String KEY_IS_TV_RX = "belnenex_is_rx_tv";
        String KEY_ENABLE_NFC_CAST = "belnenex_enable_nfc_cast";
        String KEY_ENABLE_VIBRATE = "belnenex_enable_vibrate";
        String KEY_CLINET_NAME = "belnenex_client_name";
    }
}
