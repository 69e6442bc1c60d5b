/*
 * Drives the share bar of BaseProcessingAndShareActivity.Photo under Robolectric. setUp writes a
 * three-byte file and opens a fresh screen with that file and a filter tagged "noir". Each test
 * then goes through tap(), which scrolls the bar's RecyclerView to the action's enum ordinal,
 * clicks that item and returns the next activity started for a result. The tests check the request
 * code and target of that start, the clipboard through clipboardText(), and toasts. assertSent
 * reads the shared stream back through the content resolver, so a sent photo must resolve to
 * PHOTO's bytes.
 */
package com.zenteno.artisto.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.smaper.artisto.R;
import com.vk.sdk.VKServiceActivity;
import com.zenteno.artisto.HostDevice;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.Permission;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.adapter.Actions;
import com.zenteno.artisto.util.FileUtils2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import ru.ok.android.sdk.OkAuthActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share bar on the photo result screen: each action copies the filter's hashtag, then sends
 * the photo to an app, copies it to Downloads, or starts the VK or OK sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareBarTest {
    /**
     * Every check compares raw bytes and none decodes an image, so three bytes are enough to stand
     * in as the photo.
     */
    private static final byte[] PHOTO = {1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private BaseProcessingAndShareActivity activity;

    @Before
    public void setUp() throws Exception {
        HostDevice.setUp(app);
        // The name matters: the download test looks for a copy with the same name in the download
        // directory.
        File photo = new File(app.getExternalCacheDir(), "artisto.jpg");
        Files.write(photo.toPath(), PHOTO);
        // The tag "noir" is what the bar puts on the clipboard as "#noir". Only the file half of
        // FileAndUri is given; its uri is null.
        Intent media = new Intent(app, BaseProcessingAndShareActivity.Photo.class)
                .putExtra("bundle_file_and_uri", new MoveFileCommand.FileAndUri(photo, null))
                .putExtra("bundle_current_filter", new Filter().setTitle("Noir").setTag("noir"));
        // setup() takes the screen through create, start and resume, so the bar is in place before
        // any tap.
        activity = Robolectric.buildActivity(BaseProcessingAndShareActivity.Photo.class, media).setup().get();
    }

    @Test
    public void sendsThePhotoToTheAppOrTheChooserWithTheTagCopied() throws Exception {
        // Registers a share target for each package so the Instagram and Facebook actions find an
        // installed app; ICQ gets none.
        install("com.instagram.android");
        install("com.facebook.katana");

        // The tag is already on the clipboard after the first tap, the Instagram one.
        ShadowActivity.IntentForResult instagram = tap(Actions.INSTAGRAM);
        assertEquals(199, instagram.requestCode);
        assertSent(instagram.intent, "com.instagram.android");
        assertEquals("#noir", clipboardText());
        ShadowActivity.IntentForResult facebook = tap(Actions.FB);
        assertEquals(201, facebook.requestCode);
        assertSent(facebook.intent, "com.facebook.katana");

        // The default action names no package, so it wraps its ACTION_SEND in a chooser; the inner
        // intent must carry the same photo.
        ShadowActivity.IntentForResult chooser = tap(Actions.DEFAULT);
        assertEquals(200, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertSent((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT), null);

        // ICQ is not installed here.
        assertNull(tap(Actions.ICQ));
        // No activity starts for a missing app. A toast says so, and the clipboard still holds the
        // tag.
        assertEquals(app.getString(R.string.icq_missing), ShadowToast.getTextOfLatestToast());
        assertEquals("#noir", clipboardText());
    }

    @Test
    public void downloadAsksForStorageThenCopiesThePhotoToDownloads() throws Exception {
        // The shadow's denial and the cleared mGranted field together leave the permission missing
        // both for the system and for the Permission constant's own flag.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReflectionHelpers.setField(Permission.WRITE_EXTERNAL_STORAGE, "mGranted", false);
        // Without the permission, the download tap opens StoragePermissionActivity instead of
        // copying.
        ShadowActivity.IntentForResult ask = tap(Actions.DOWNLOAD);
        assertEquals(StoragePermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(299, ask.requestCode);

        // Once the permission is granted, a second tap copies the photo. Its return value is
        // ignored, because the check is on the copied file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(Actions.DOWNLOAD);
        File copy = new File(FileUtils2.getDownloadDirectory(), "artisto.jpg");
        // The copy may finish after the click returns, so the test waits for the success toast
        // before reading the file.
        HostDevice.waitFor(() -> app.getString(R.string.copy_file_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(PHOTO, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void vkStartsTheSdkLoginAndShowsItsError() throws Exception {
        // The VK action hands sign-in to the SDK's VKServiceActivity with the SDK's own
        // authorization request code, and also copies the tag.
        ShadowActivity.IntentForResult login = tap(Actions.VK);
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), login.requestCode);
        assertEquals("#noir", clipboardText());

        // A cancelled result with no data is what the screen turns into the incorrect_pwd toast.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.incorrect_pwd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okSignInIsRefusedAndTheUploadFailsWithoutASession() throws Exception {
        // The OK action starts OkAuthActivity directly, with a fixed request code.
        ShadowActivity.IntentForResult signIn = tap(Actions.OK);
        assertEquals(OkAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(22890, signIn.requestCode);
        // Running that same intent through OkAuthActivity shows it finishing at once in this
        // environment. Its result code and data are then fed back unchanged.
        OkAuthActivity okScreen = Robolectric.buildActivity(OkAuthActivity.class, signIn.intent).setup().get();
        assertTrue(okScreen.isFinishing());

        // The refusal starts no upload.
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(okScreen).getResultCode(), shadowOf(okScreen).getResultIntent());
        // A refused sign-in leaves the OK upload loader unregistered.
        assertNull(activity.getSupportLoaderManager().getLoader(Loaders.UPLOAD_FILE_TO_OK.getId()));

        // A sign-in accepted elsewhere starts the upload, whose first OK request fails unsigned.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // An accepted result, even with empty data, starts the upload; the test waits for the
        // failure toast it ends in.
        HostDevice.waitFor(() -> app.getString(R.string.unable_upload_video_to_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Taps the action on the bar; returns what it started for a result, or null.
     */
    private ShadowActivity.IntentForResult tap(Actions action) {
        // An action's adapter position is taken to be its ordinal. The scroll makes sure that item
        // is bound, since findViewHolderForAdapterPosition finds only laid-out holders.
        RecyclerView bar = (RecyclerView) activity.findViewById(R.id.share_bar);
        bar.scrollToPosition(action.ordinal());
        // Runs the layout the scroll posted before the holder is looked up.
        shadowOf(getMainLooper()).idle();
        bar.findViewHolderForAdapterPosition(action.ordinal()).itemView.performClick();
        // Lets the work the click posted run, so anything it starts is recorded before the check.
        shadowOf(getMainLooper()).idle();
        // Consumes the recorded start, so a later tap sees only its own; returns null when nothing
        // was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void install(String packageName) throws Exception {
        HostDevice.install(app, new ComponentName(packageName, packageName + ".Share"),
                new IntentFilter(Intent.ACTION_SEND, "image/*"));
    }

    /**
     * A null packageName asserts an intent that names no package, as the chooser's inner intent
     * does.
     */
    private void assertSent(Intent sent, String packageName) throws Exception {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(packageName, sent.getPackage());
        assertEquals("image/*", sent.getType());
        // The receiving app needs the read grant to open the stream.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves that the EXTRA_STREAM uri resolves to the
        // photo's bytes, not just that a uri was set.
        try (InputStream shared = app.getContentResolver().openInputStream((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(PHOTO, shared.readAllBytes());
        }
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Takes the text of the primary clip's first item; this throws if nothing was ever copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
