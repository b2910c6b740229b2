/*
 * Posts a push message as a notification in the sgp_push channel, titled with the APP_NAME string;
 * a tap opens SgpMypageActivity with the text in its message extra and dismisses the notification.
 */
package com.solrodex.sgp.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.common.SgpResource;

/**
 * 通知の表示. A tap opens SgpMypageActivity with the message.
 */
public class SgpNotificationUtil {

    private static final String CHANNEL_ID = "sgp_push";

    public static void generateNotification(Context context, String message) {
        SgpResource res = new SgpResource(context);
        String title = res.getResourceString("APP_NAME");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs for every message; for an id that already exists the platform keeps the existing
        // channel, so no second channel appears.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));

        Intent intent = new Intent(context, SgpMypageActivity.class);
        intent.putExtra("message", message);
        // NEW_TASK is needed because the context can be a service; CLEAR_TOP brings an existing
        // SgpMypageActivity forward by closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and notification id 0 never change, so a new message replaces the one
        // shown, and FLAG_UPDATE_CURRENT puts the newest message into the shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(res.getIcon(context))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(0, notification);
    }
}
