/*
 * Opens StoragePermissionActivity through launch(), which passes the entries in
 * "bundle_permissions" and idles the looper so the pager and any automatic request are in place.
 * answer() plays the system dialog: it takes the request the screen started last, grants the
 * permissions in the shadow when they are allowed, and returns names and results as that request's
 * result. currentPage() finds the page the pager shows, so a test can read its description or
 * press its "allow" button. Within one test, the launches share the application's state, so each
 * refusal changes what the next launch does.
 */
package com.zenteno.artisto.app;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.Permission;
import com.zenteno.artisto.content.entity.PermissionEntry;
import com.zenteno.artisto.fragment.PermissionFragment;
import com.zenteno.artisto.fragment.PermissionSettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The permission pager as CameraActivity2 and the share bar open it: one page per permission; an
 * answer from the system takes the page away; a refused permission leads to the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grantingTakesThePageAwayAndTheLastPageFinishesTheScreen() {
        // Both of the camera page's texts are system_settings_permission_suggest_camera, which is
        // what its description is later compared with.
        final PermissionEntry camera = new PermissionEntry(Permission.CAMERA, R.string.system_settings_permission_suggest_camera,
                R.drawable.ic_gallery, R.string.system_settings_permission_suggest_camera);
        // The screen keeps its pages across a rotation.
        final StoragePermissionActivity activity = launch(PermissionEntry.createStoragePermission(), camera).recreate().get();
        // Lets the recreated screen rebuild its pages before the first one is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pages follow the order of the entries, so storage comes first.
        assertEquals(app.getString(R.string.permission_fragment_desc_storage), description(currentPage(activity)));

        // The screen asked the system for the missing permissions as it opened; the user allows them.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Granting storage removes its page, and the pager moves to the camera page.
        assertEquals(app.getString(R.string.system_settings_permission_suggest_camera), description(currentPage(activity)));

        // Pressing "allow" starts another system request, which the next answer takes.
        currentPage(activity).getView().findViewById(R.id.positive_btn).performClick();
        // The screen stays open while a page remains; the answer for the last page finishes it.
        assertFalse(activity.isFinishing());
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPermissionLeadsToTheAppSettings() {
        // First launch: the request made on opening is refused, and the screen closes.
        StoragePermissionActivity activity = launch(PermissionEntry.createStoragePermission()).get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());

        // Opened again: the system is not asked by itself any more, only through "allow".
        activity = launch(PermissionEntry.createStoragePermission()).get();
        // Second launch: no request is waiting, so "allow" must be pressed. A second refusal
        // closes the screen again.
        currentPage(activity).getView().findViewById(R.id.positive_btn).performClick();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());

        // After that only the system settings can grant it.
        activity = launch(PermissionEntry.createStoragePermission()).get();
        // Third launch: "allow" now shows PermissionSettingsDialog rather than the system request,
        // and idling lets the dialog fragment be added.
        currentPage(activity).getView().findViewById(R.id.positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PermissionSettingsDialog dialog = (PermissionSettingsDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("system_settings_permission_suggest");
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The message joins the base text and the storage text with one space.
        assertEquals(app.getString(R.string.system_settings_permission_suggest_base) + " "
                        + app.getString(R.string.system_settings_permission_suggest_storage),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // The dialog's positive button opens this app's details page in the system settings and
        // closes the screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    private ActivityController<StoragePermissionActivity> launch(PermissionEntry... permissions) {
        // The entries go in as a parcelable ArrayList in the order given, which becomes the page
        // order.
        final Intent intent = new Intent(app, StoragePermissionActivity.class)
                .putParcelableArrayListExtra("bundle_permissions", new ArrayList<>(Arrays.asList(permissions)));
        final ActivityController<StoragePermissionActivity> controller = Robolectric.buildActivity(
                StoragePermissionActivity.class, intent).setup();
        // Idling lets the pager add its pages and the screen start its request before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        // The controller is returned rather than the activity, so a caller can recreate the
        // screen.
        return controller;
    }

    /**
     * Answers the system's permission dialog that the screen opened last, as the user does.
     */
    private void answer(Activity activity, int result) {
        // Takes and consumes the last request started for a result; the assertion guards against
        // answering anything else.
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        final String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every permission in the request gets the same answer.
        final int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow as well keeps later permission checks in line with the
            // answer; a denial changes nothing there.
            shadowOf(app).grantPermissions(names);
        }
        // The names and results go back on the same request intent, in the extras the platform's
        // permission request returns them in.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // The pager lays its pages out again on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static PermissionFragment currentPage(StoragePermissionActivity activity) {
        // The pager fragment is found by the tag held in the permissions_pager_activity_tag
        // string; its pages are its child fragments.
        final Fragment pager = activity.getSupportFragmentManager().findFragmentByTag(
                activity.getString(R.string.permissions_pager_activity_tag));
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            // getUserVisibleHint marks the page the pager shows, so neighbouring pages are
            // skipped.
            if (fragment instanceof PermissionFragment && fragment.getUserVisibleHint()) {
                return (PermissionFragment) fragment;
            }
        }
        // Fails the test when no page is marked as shown.
        throw new AssertionError("no permission page shown");
    }

    private static String description(PermissionFragment page) {
        return ((TextView) page.getView().findViewById(R.id.description)).getText().toString();
    }
}
