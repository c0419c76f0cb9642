/*
 * Reinstalls APKs listed as "package:apkPath" entries whenever boot completes or the
 * CHECK_INSTALL_PATHS action arrives. It reads the first stored set of entries and falls back to
 * the second set only when the first is null. Each install carries the silent flag that matches
 * the set it came from: 4 for the first set, 5 for the second. Entries whose app is running are
 * skipped, and malformed entries are removed.
 */
package com.belnenex.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

public class BootReceiver extends BroadcastReceiver {
	public static final String ACTION_CHECK_INSTALL_PATHS = "com.belnenex.update.action.CHECK_INSTALL_PATHS";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Utils.LOG_I("onReceive, action = " + action);
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ACTION_CHECK_INSTALL_PATHS.equals(action)) {
			Set<String> installPaths = Utils.getInstallPaths1(context);
			String key;
			if (installPaths == null) {
				installPaths = Utils.getInstallPaths2(context);
				key = Constants.Key.SILENT_INSTALL_PATHS2;
			} else {
				key = Constants.Key.SILENT_INSTALL_PATHS1;
			}
			if (installPaths == null) {
				Utils.LOG_W("bootCheck, installPathsNull");
				return;
			}
			BelneNexUpdate update = BelneNexUpdate.getDefault();
			for (String path : installPaths) {
				// An entry must split into exactly two parts. For example, "com.a:/data/a.apk"
				// gives a package and a path, but a path that itself contains a colon gives three
				// parts, and the whole entry is removed.
				String[] paths = path.split(":");
				if (paths.length != 2) {
					Utils.removeInstallPaths(context, path);
					continue;
				}
				if (Utils.isAppRunning(context, paths[0])) {
					continue;
				}
				try {
					int cur = Utils.getVersionCode(context, paths[0]);
					int apk = Utils.getAPKFileVersionCode(context, paths[1]);
					Utils.LOG_W("boot version check, cur=" + cur + ", apkCode=" + apk);
					// Equal version codes mean the APK's version is already installed, so only the
					// file is deleted. A lookup failure in the catch below only logs, and the
					// entry still goes on to silentInstall.
					if (cur == apk) {
						boolean ret = new File(paths[1]).delete();
						Utils.LOG_W("boot version check equal, delete file " + paths[1] + ", ret=" + ret);
						continue;
					}
				} catch (UpdateException e) {
					Utils.LOG_W("boot version check error= " + e.getErrorMessage());
					e.printStackTrace();
				}
				ServerInfo info = new ServerInfo();
				info.setPackageName(paths[0]);
				if (Constants.Key.SILENT_INSTALL_PATHS1.equals(key)) {
					info.setUpdateFlag(Constants.Value.FLAG_SILENCE1);
				} else {
					info.setUpdateFlag(Constants.Value.FLAG_SILENCE2);
				}
				Utils.LOG_W("bootSilentInstall, " + Arrays.toString(paths) + ", " + info);
				update.silentInstall(context, new File(paths[1]), info, null);
			}
		}
	}
}
