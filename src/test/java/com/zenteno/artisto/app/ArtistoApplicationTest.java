/*
 * Checks that Permission.requestAll asks for its three permissions only on the first call, and
 * that ArtistoApplication.onCreate clears the record of asked permissions only when the stored app
 * version differs from the running one. Each assertion reads the size of the list requestAll
 * returns: 3 means all three were requested again, and 0 means none were.
 */
package com.zenteno.artisto.app;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ArtistoApplicationTest {

    @Test
    public void permissionsAreAskedOnceAndAgainOnlyAfterAnUpgrade() {
        ArtistoApplication app = (ArtistoApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(3, Permission.requestAll(activity, 159).size());
        assertEquals(0, Permission.requestAll(activity, 159).size());

        // A start of the same version keeps the marks.
        app.onCreate();
        assertEquals(0, Permission.requestAll(activity, 159).size());

        // The first start after an upgrade clears them once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_pref_app_version", 28).commit();
        app.onCreate();
        assertEquals(3, Permission.requestAll(activity, 159).size());
        app.onCreate();
        assertEquals(0, Permission.requestAll(activity, 159).size());
    }
}
