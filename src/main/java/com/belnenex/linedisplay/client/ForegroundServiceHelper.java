/*
 * Starts a service so that it runs as a foreground service when both the device and the app's
 * target SDK are API 26 or higher, and as a plain started service otherwise. startServiceCompat
 * picks startForegroundService or startService. The started service then calls startForeground,
 * which posts a bare notification on a minimum-importance channel built by createNotification.
 * Both paths read the app's target SDK once and keep it in one static cache, which
 * getTargetSdkVersion also fills and returns.
 */
package com.belnenex.linedisplay.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.Logger;

public class ForegroundServiceHelper {

    private static int notificationId = 0x11002;
    /**
     * -1 means not read yet. Whichever of startForeground or getTargetSdkVersion runs first fills
     * it from the application info, and later calls reuse that value.
     */
    private static int cachedTargetSdk = -1;

    private static Notification createNotification(Context context) {
        String channelId = "LineDisplay";
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = channelId;
            String description = "LineDisplay Service";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The channel id is passed to the builder, and the channel was registered just above, so
        // the notification lands on that low-importance channel.
        builder = new Notification.Builder(context, channelId);
        return builder.build();
    }

    public static void startForeground(Service service) {
        if (cachedTargetSdk == -1) {
            cachedTargetSdk = service.getApplicationInfo().targetSdkVersion;
            Logger.log("belnenex", "target sdk version " + cachedTargetSdk);
        }
        // On a 26+ device running an app that targets below 26, this stays a no-op. That matches
        // startServiceCompat, which uses startService in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cachedTargetSdk >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, createNotification(service));
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {
        // On API 26+, a service started this way must call startForeground soon after it starts,
        // for example through startForeground above, which does so only for a target SDK of 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getTargetSdkVersion(context) >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static int getTargetSdkVersion(Context context) {
        if (cachedTargetSdk == -1) {
            cachedTargetSdk = context.getApplicationInfo().targetSdkVersion;
        }
        return cachedTargetSdk;
    }
}
