/*
 * Checks that a Firebase messaging intent aimed at this package resolves to NotificationService.
 * It then runs the service with that push and reads the posted notification back through
 * Robolectric shadows. It checks the notification's text, that its channel exists, and that its
 * tap intent is an immutable PendingIntent that starts CameraSurfaceActivity.
 */
package com.zenteno.artisto.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.zenteno.artisto.app.CameraSurfaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushShowsANotificationWhoseTapOpensTheCamera() {
        // setPackage limits resolution to this app's services; the gcm.notification.body extra
        // carries the text that the notification must show.
        final Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "sender")
                .putExtra("gcm.notification.body", "New filters are here");
        assertEquals(NotificationService.class.getName(),
                app.getPackageManager().resolveService(push, 0).serviceInfo.name);

        // Delivers the push as a start command with flags 0 and start id 1.
        Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 1);

        final NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is looked up under id 0.
        final Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New filters are here", shadowOf(notification).getContentText().toString());
        // The channel named by the notification must already be registered with the manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        final ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivity());
        // The FLAG_IMMUTABLE bit must be set among the PendingIntent's flags.
        assertTrue((tap.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(CameraSurfaceActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }
}
