/*
 * Static helpers that check runtime permissions, GPS state and overlay access, and send the user
 * to a permission prompt or settings screen when something is missing. The request methods return
 * true when everything is already granted. Otherwise they fire a request and return false, and the
 * answer arrives later in the Activity's onRequestPermissionsResult or onActivityResult under the
 * given request code. Each permission check builds a CopyOnWriteArrayList of wanted permissions,
 * removes the granted ones while iterating, and acts only on those left.
 */
package com.belnenex.linedisplay.client;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PermissionHelper {
    /**
     * Of these codes, only REQUEST_CODE_CAMERA, REQUEST_CODE_LOCATION_SETTINGS,
     * REQUEST_CODE_RECORD_AUDIO and REQUEST_CODE_GPS_ENABLE are used inside this class.
     */
    public static final int REQUEST_CODE_CAMERA = 1001;
    public static final int REQUEST_CODE_1002 = 1002;
    public static final int REQUEST_CODE_1003 = 1003;
    public static final int REQUEST_CODE_1004 = 1004;
    public static final int REQUEST_CODE_1005 = 1005;
    public static final int REQUEST_CODE_1006 = 1006;
    public static final int REQUEST_CODE_1007 = 1007;
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 1008;
    public static final int REQUEST_CODE_1009 = 1009;
    public static final int REQUEST_CODE_RECORD_AUDIO = 1010;
    public static final int REQUEST_CODE_1011 = 1011;
    public static final int REQUEST_CODE_GPS_ENABLE = 1012;
    public static final int REQUEST_CODE_1013 = 1013;
    public static final int REQUEST_CODE_1014 = 1014;


    /**
     * Returns true when the GPS provider is on. Otherwise it opens the location source settings
     * and returns false, and the user's return is reported to onActivityResult as
     * REQUEST_CODE_GPS_ENABLE.
     */
    public static boolean ensureLocationEnabled(Activity activity) {
        if (!isGpsEnabled(activity)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, REQUEST_CODE_GPS_ENABLE);
            return false;
        }
        return true;
    }

    public static boolean requestLocationPermissions(Activity activity, int requestCode) {
        // A CopyOnWriteArrayList lets the loop below remove granted entries during iteration,
        // because its iterator walks a snapshot. An ArrayList would throw
        // ConcurrentModificationException here.
        List<String> strings = new CopyOnWriteArrayList<>();
        strings.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        strings.add(Manifest.permission.ACCESS_FINE_LOCATION);

        for (String permission : strings) {
            int permissionFlag = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);
            if (permissionFlag == PackageManager.PERMISSION_GRANTED) {
                strings.remove(permission);
            }
        }

        // Example: coarse is granted and fine is not. The list then holds only
        // ACCESS_FINE_LOCATION, only that permission is requested, and false is returned.
        if (!strings.isEmpty()) {
            String[] permissions = new String[strings.size()];
            strings.toArray(permissions);
            // A failure to show the prompt is only logged. False is still returned because
            // permissions remain missing.
            try {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }catch (Exception e){
                e.printStackTrace();
            }

            return false;
        }
        return true;
    }

    /**
     * Calls AppOpsManager.checkOp through reflection for the uid from Binder.getCallingUid, which
     * outside a binder call is this process's own uid. Any reflection or invocation failure leaves
     * allowed false, so the op reads as denied.
     */
    private static boolean isAppOpAllowed(Context context, int op) {
        boolean allowed = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            int mode = (int) method.invoke(appOpsManager, op, Binder.getCallingUid(), context.getPackageName());
            allowed = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return allowed;
    }

    /**
     * Opens an activity in another package by explicit class name, passing this package's name as
     * the packageName extra. It uses request code 2000, the same code as ensureOverlayPermission,
     * so onActivityResult cannot tell the two apart by code.
     */
    public static void openMeizuSecurityPage(Activity activity){
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        intent.putExtra("packageName", activity.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, 2000);
    }

    public static boolean requestStoragePermissions(Activity activity, int requestCode) {
        List<String> perms = new CopyOnWriteArrayList<>();
        // READ_EXTERNAL_STORAGE exists from API 16, so it is only added there.
        // WRITE_EXTERNAL_STORAGE is asked for on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for(String permission : perms){
            int perm = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);
            if(perm == PackageManager.PERMISSION_GRANTED){
                perms.remove(permission);
            }
        }

        if(!perms.isEmpty()){
            String[] permissions = new String[perms.size()];
            perms.toArray(permissions);
            // Unlike requestLocationPermissions, an exception from the prompt here is not caught
            // and reaches the caller.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return false;
        }else{
            return true;
        }
    }

    public static boolean ensureOverlayPermission(Activity activity) {
        // Builds whose Build.DISPLAY contains this string are reported as allowed without any
        // check or settings screen.
        if (Build.DISPLAY.contains("Flyme")) {
            return true;
        }
        // Overlay access needs a runtime grant only from API 23. The package URI opens this app's
        // own settings page, and after false the caller should check again in onActivityResult for
        // code 2000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            try {
                activity.startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()))
                        , 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Only the GPS provider counts, so network-only location being on still gives false, and
     * ensureLocationEnabled then opens settings.
     */
    public static Boolean isGpsEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks RECORD_AUDIO without prompting. requestRecordAudioPermission is the variant that
     * asks.
     */
    public static boolean hasRecordAudioPermission(Activity activity) {
        List<String> strings = new CopyOnWriteArrayList<>();
        strings.add(Manifest.permission.RECORD_AUDIO);

        for (String permission : strings) {
            int permissionFlag = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);
            if (permissionFlag == PackageManager.PERMISSION_GRANTED) {
                strings.remove(permission);
            }
        }
        if (!strings.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike ensureLocationEnabled, this opens the screen unconditionally and reports under
     * REQUEST_CODE_LOCATION_SETTINGS.
     */
    public static void openLocationSettings(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * Same pattern as requestLocationPermissions for the single CAMERA permission, always using
     * REQUEST_CODE_CAMERA.
     */
    public static boolean requestCameraPermission(Activity activity) {
        List<String> strings = new CopyOnWriteArrayList<>();
        strings.add(Manifest.permission.CAMERA);

        for (String permission : strings) {
            int permissionFlag = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);
            if (permissionFlag == PackageManager.PERMISSION_GRANTED) {
                strings.remove(permission);
            }
        }

        if (!strings.isEmpty()) {
            String[] permissions = new String[strings.size()];
            strings.toArray(permissions);
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_CAMERA);
            return false;
        }
        return true;
    }

    /**
     * Returns true at once when already granted. Otherwise it prompts and the answer comes back
     * under REQUEST_CODE_RECORD_AUDIO.
     */
    public static boolean requestRecordAudioPermission(Activity activity) {
        List<String> strings = new CopyOnWriteArrayList<>();
        strings.add(Manifest.permission.RECORD_AUDIO);

        for (String permission : strings) {
            int permissionFlag = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);
            if (permissionFlag == PackageManager.PERMISSION_GRANTED) {
                strings.remove(permission);
            }
        }

        if (!strings.isEmpty()) {
            String[] permissions = new String[strings.size()];
            strings.toArray(permissions);
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_RECORD_AUDIO);
            return false;
        }
        return true;
    }
}
