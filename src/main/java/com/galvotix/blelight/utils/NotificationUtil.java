/*
 * Builds the app's ongoing notification, titled with the app name, whose tap sends a broadcast
 * back to this package. On Android O and later it first registers a high-importance channel whose
 * id is the notification id, because notifications there need a channel.
 */
package com.galvotix.blelight.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.galvotix.blelight.R;

public class NotificationUtil {

    public static final int NOTIFICATION_MAIN_ID = 1;
    public static final String ACTION_APP = "com.galvotix.blelight.utils.NotificationUtil.ACTION_APP";

    /**
     * Tapping sends an ACTION_APP broadcast to this app only; the PendingIntent is immutable where
     * the platform offers it. Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse
     * one PendingIntent.
     */
    public static Notification getMainNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.app_icon);
        // With auto-cancel off, the notification stays after the user taps it.
        builder.setAutoCancel(false);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.notification_content));
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(ACTION_APP).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        builder.setContentIntent(pendingIntent);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is "1", taken from NOTIFICATION_MAIN_ID.
            String channelId = String.valueOf(NOTIFICATION_MAIN_ID);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists adds no second channel, so this can run
            // on every build.
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
            notification = builder.build();
            // The assignment replaces any flags the builder set with FLAG_NO_CLEAR alone, so the
            // user cannot clear the entry.
            notification.flags = Notification.FLAG_NO_CLEAR;
            // Only logged. A notification built while notifications are off is still returned.
            Log.e("NotificationUtil", "areNotificationsEnabled=" + notificationManager.areNotificationsEnabled());
        } else {
            notification = builder.build();
            notification.flags = Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }
}
