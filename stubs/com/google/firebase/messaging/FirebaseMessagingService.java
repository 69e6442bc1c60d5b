/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging),
 * a push service this build can't reach: a plain service that hands each started intent with the
 * MESSAGING_EVENT action to onMessageReceived as a RemoteMessage built from the intent's extras,
 * as the push client delivers a message. Only the members the app uses are here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called for each received message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
