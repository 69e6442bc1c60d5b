/*
 * Receives Firebase Cloud Messaging messages and turns a notification payload into a system
 * notification that opens the camera activity when tapped. onMessageReceived logs the sender and
 * any data payload, then passes only the notification body to showNotification. showNotification
 * builds the pending intent and the notification, creates its channel from API 26, and posts it.
 * Data-only messages are logged and show nothing.
 */
package com.zenteno.artisto.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.smaper.artisto.R;
import com.zenteno.artisto.app.CameraSurfaceActivity;

import ru.pelraro.util.log.Log;

public class NotificationService extends FirebaseMessagingService {

    private static final Log log = Log.getLog(NotificationService.class);

    /**
     * Used by both the builder and the channel created in showNotification, so the two IDs stay
     * the same.
     */
    private static final String CHANNEL_ID = "news";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log.d("From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            log.d("Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String notificationBody = remoteMessage.getNotification().getBody();
            log.d("Message Notification Body: " + notificationBody);
            showNotification(notificationBody);
        }
    }

    private void showNotification(String messageBody) {
        Intent intent = new Intent(this, CameraSurfaceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE is added
        // only from API 23, where the constant exists.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed ID 0 makes each new message replace the notification still shown instead of
        // adding another.
        notificationManager.notify(0 , notificationBuilder.build());
    }
}
