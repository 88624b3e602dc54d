/*
 * Posts and removes notifications keyed by an int id. On Android 8 and later it first creates the
 * shared "push" channel. The same id serves as the notification id and as its PendingIntent's
 * request code.
 */
package com.solrolin.netgame.arpg.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationUtil {

    private static final String CHANNEL_ID = "push";

    /**
     * Posts a notification under notifyId that opens intent when tapped.
     */
    public static void showNotification(Context context, int notifyId, String title, String msg, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26; creating one that already exists leaves it in
            // place, so doing this on every post is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Using notifyId as the request code keeps each notification's PendingIntent separate;
        // with a single code, FLAG_UPDATE_CURRENT would make every notification open the last
        // Intent.
        PendingIntent pending = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Posting again with an id that is still shown replaces that notification.
        manager.notify(notifyId, builder.build());
    }

    public static void removeNotification(Context context, int notifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification with this id; an id that is not shown changes nothing.
        manager.cancel(notifyId);
    }
}
