/*
 * Static helpers that check whether an exact package name is installed, start HostHeartbeatService
 * through an explicit intent, and post events on the default EventBus that carry an
 * EventCollections mark. Stopping the heartbeat posts EVENT_FINISH_HOST_SERVICE on the bus instead
 * of calling stopService, so it takes effect only where a subscriber handles that mark.
 */
package com.belnenex.hwcar.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belnenex.hwcar.service.HostHeartbeatService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BelneNexUtil {

    /**
     * check app is installed
     */
    public static boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageManager packageManager;
        packageManager = context.getPackageManager();
        // Flag 0 asks for no extra package details; only packageName is compared, and the
        // comparison is case-sensitive.
        List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);
        if (pkgList == null || pkgList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < pkgList.size(); i++) {
            if (pkgName.equals(pkgList.get(i).packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void stopHostHeartBeat(){
        EventBus.getDefault().post(new EventCollections(EventCollections.EVENT_FINISH_HOST_SERVICE));
    }

    public static void startHostHeartBeatCheck(Context context){
        Intent service = new Intent(context, HostHeartbeatService.class);
        context.startService(service);
    }

    public static void carPicModeChanged(){
        EventBus.getDefault().post(new EventCollections(EventCollections.EVENT_CAR_PIC_MODE_CHANGED));
    }



}
