/*
 * Share targets for a processed media file: each action gets the activity, the file with its
 * content Uri, a MIME type and the applied Filter. Clipboard-based actions first copy a hashtag
 * built from the filter's tag and toast it, then call shareTo, which casts the activity to
 * BaseProcessingAndShareActivity and calls share. share launches an ACTION_SEND intent (through a
 * chooser or to one package), starts a VKSdk or Odnoklassniki authorization, or, for saving,
 * starts a copy loader or a storage-permission screen. The concrete actions log an action-specific
 * event and a generic Share_Action event with mode and filter_title, skipping the logger when the
 * activity is a NullContext.
 */
package com.zenteno.artisto.fragment.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.vk.sdk.VKSdk;
import com.zenteno.artisto.app.AbstractArtistoActivity;
import com.zenteno.artisto.app.ArtistoApplication;
import com.zenteno.artisto.app.BaseProcessingAndShareActivity;
import com.zenteno.artisto.app.StoragePermissionActivity;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.Permission;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.content.entity.PermissionEntry;
import com.zenteno.artisto.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.entity.ContentType;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.ok.android.sdk.util.OkAuthType;

/**
 * The bound on T makes the activity usable both as a screen and as LoaderCallbacks, which
 * SaveShareAction relies on when it passes the activity to initLoader.
 */
public abstract class ShareAction<T extends AbstractArtistoActivity & LoaderManager.LoaderCallbacks<?>> {

    /**
     * Shown as a toast by PackageShareAction when its target app is not installed; SaveShareAction
     * sets it to -1 and never reads it.
     */
    @StringRes
    final int errorMessageRes;
    /**
     * Request code that PackageShareAction passes to startActivityForResult; the chooser, login
     * and permission paths use fixed codes or none.
     */
    final int requestCode;

    protected ShareAction(@StringRes int errorMessageRes, int requestCode) {
        this.errorMessageRes = errorMessageRes;
        this.requestCode = requestCode;
    }


    /**
     * Entry point for every action; uri carries both the File and its content Uri. filter is
     * checked for null only when the clipboard hashtag is chosen.
     */
    public abstract void share(T activity,
                               final MoveFileCommand.FileAndUri uri,
                               String mimeType, Filter filter);



    /**
     * Puts a hashtag on the clipboard before sharing. share is final, so the clipboard step always
     * runs before a subclass's shareTo.
     */
    abstract static class ClipboardShareAction<T extends AbstractArtistoActivity & LoaderManager.LoaderCallbacks<?>> extends ShareAction<T> {
        protected ClipboardShareAction(@StringRes int errorMessageRes, int requestCode) {
            super(errorMessageRes, requestCode);
        }

        @Override
        public final void share(T activity, MoveFileCommand.FileAndUri uri, String mimeType, Filter filter) {
            try {
                // The default tag is the app name in lower case, and a non-empty filter tag
                // replaces it. For example, filter tag "sketch" gives "#sketch", while a null
                // filter or empty tag gives "#" plus the lowercased app name.
                String hashtag =  activity.getString(R.string.app_name).toLowerCase();

                if (filter != null && !TextUtils.isEmpty(filter.getTag())) {
                    hashtag = filter.getTag();
                }

                final String tag = hashtag(hashtag);

                // The clip's label is the lowercased app name, and its single item is the hashtag
                // text, typed with the MIME type of ContentType.DEFAULT_TEXT.
                ClipData clipData = new ClipData(activity.getString(R.string.app_name).toLowerCase(), new String[]{ContentType.DEFAULT_TEXT.getMimeType()}, new ClipData.Item(tag));
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
                // The toast shows the tag followed by the copy-done string before shareTo runs, so
                // it appears even if the sharing step fails afterwards.
                Toast.makeText(activity.getApplicationContext(), tag + " " + activity.getString(R.string.copy_tag_done_toast), Toast.LENGTH_SHORT).show();
                shareTo(activity, uri, mimeType, filter);
            } catch (Exception ex) {
                Toast.makeText(activity.getApplicationContext(), "Can not be shared", Toast.LENGTH_SHORT).show();
            }
        }

        @NonNull
        private static String hashtag(String hashtag) {
            return "#" + hashtag;
        }

        /**
         * Called only from share, after the clipboard copy. The subclasses cast the activity to
         * BaseProcessingAndShareActivity, so callers must pass that type.
         */
        public abstract void shareTo(T activity, MoveFileCommand.FileAndUri uri, String mimeType, Filter filter);






        /**
         * Shares through the system chooser rather than one fixed app. It extends the raw
         * ClipboardShareAction, so its methods take AbstractArtistoActivity, the erasure of T.
         */
        public static class OtherShareAction extends ClipboardShareAction {
            protected OtherShareAction(@StringRes int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }

            @Override
            public void shareTo(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // share already logs Share_Other_Action and Share_Action; the lines after it log
                // both events again with the same attributes.
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                // Logging is skipped when the activity is a NullContext; the share itself has
                // already happened by then.
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Other_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

            /**
             * Opens the chooser for an ACTION_SEND of the content Uri and grants read permission
             * on that Uri to whichever app is picked. The result arrives under the fixed request
             * code 200, not requestCode.
             */
            public void share(@Analytics.Param2(name = "mode", getter = "getMode") BaseProcessingAndShareActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // Used only to read the chooser title string.
                ArtistoApplication applicationContext = (ArtistoApplication) activity.getApplicationContext();
                activity.startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mimeType)
                                .putExtra(Intent.EXTRA_STREAM, uri.getUri())
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        applicationContext.getString(R.string.select_app_intent_chooser)), 200);
                // String.valueOf turns a null title into the text "null"; LinkedHashMap keeps mode
                // ahead of filter_title in the event.
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Other_Action", attributes);
                }
                // Generic event recorded by every action, so all share paths can be counted
                // together.
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

        }

        /**
         * Does not send the file. share only passes these scope names to VKSdk.login and logs.
         */
        public static class VkShareAction extends ClipboardShareAction {
            /**
             * Scope names passed to VKSdk.login in share below.
             */
            public static final String[] PERMISSIONS = new String[]{
                    "video",
                    "photos",
                    "wall"
            };

            /**
             * Casts and calls share below, which starts the login and logs. These lines then log
             * Share_VK_Action and Share_Action again.
             */
            @Override
            public void shareTo(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_VK_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

            protected VkShareAction(@StringRes int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }

            public void share(@Analytics.Param2(name = "mode", getter = "getMode") final BaseProcessingAndShareActivity activity, final MoveFileCommand.FileAndUri uri, final String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // Only requests a login with PERMISSIONS; uri and mimeType are not used by this
                // method.
                VKSdk.login(activity, PERMISSIONS);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_VK_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }
        }

        public static class OkShareAction extends ClipboardShareAction {
            /**
             * Scope names passed to requestAuthorization in share below.
             */
            public static final String[] PERMISSIONS = new String[] {
                    "VALUABLE_ACCESS",
                    "LONG_ACCESS_TOKEN",
                    "PUBLISH_TO_STREAM",
                    "VIDEO_CONTENT"
            };


            @Override
            public void shareTo(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // share starts authorization and logs; these lines then log Share_OK_Action and
                // Share_Action again with the same attributes.
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_OK_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

            protected OkShareAction(@StringRes int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }



            public void share(@Analytics.Param2(name = "mode", getter = "getMode") final BaseProcessingAndShareActivity activity, final MoveFileCommand.FileAndUri uri, final String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // createInstance takes the application context and the app and client ids from
                // string resources. requestAuthorization then uses the redirect URI resource,
                // OkAuthType.ANY and PERMISSIONS. The file, uri and mimeType are not used here.
                ru.ok.android.sdk.Odnoklassniki.createInstance(activity.getApplicationContext(), activity.getString(R.string.ok_app_id), activity.getString(R.string.ok_client_id))
                        .requestAuthorization(activity, activity.getString(R.string.ok_redirect_uri), OkAuthType.ANY, PERMISSIONS);
                // Logged right after authorization is requested, not after it completes.
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_OK_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }
        }


        /**
         * Sends to the single package returned by getPackageName. Both overrides add
         * Share_ICQ_Action and Share_Action logging on top of PackageShareAction's behaviour.
         */
        public static class IcqShareAction extends PackageShareAction {
            IcqShareAction(int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }

            @Override
            public void shareTo(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // Goes through the override of share below, which already logs; the lines that
                // follow log the same two events again.
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_ICQ_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

            @Override
            protected String getPackageName() {
                // The ACTION_SEND intent is restricted to this package; if nothing in it resolves,
                // the errorMessageRes toast is shown instead.
                return "com.icq.mobile.client";
            }

            @Override
            public void share(@Analytics.Param2(name = "mode", getter = "getMode") BaseProcessingAndShareActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // Launches the app or shows the toast before logging, so the events are logged
                // whether or not the app is installed.
                super.share(activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_ICQ_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }
        }

        /**
         * Same structure as IcqShareAction, but with its own package name and the Share_FB_Action
         * event.
         */
        public static class FacebookShareAction extends PackageShareAction {
            FacebookShareAction(int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }

            @Override
            public void shareTo(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // share below logs Share_FB_Action and Share_Action, and these lines log them
                // again.
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_FB_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

            @Override
            protected String getPackageName() {
                // Package name set on the intent in PackageShareAction.share.
                return "com.facebook.katana";
            }

            @Override
            public void share(@Analytics.Param2(name = "mode", getter = "getMode") BaseProcessingAndShareActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // Runs the package check and launch first; logging below does not depend on
                // whether the launch happened.
                super.share(activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_FB_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }
        }

        /**
         * Same structure as IcqShareAction, but with its own package name and the
         * Share_Instagram_Action event.
         */
        public static class InstagramShareAction extends PackageShareAction {
            InstagramShareAction(int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }

            @Override
            public void shareTo(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // share below logs Share_Instagram_Action and Share_Action, and these lines log
                // them again.
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Instagram_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }

            @Override
            protected String getPackageName() {
                // Package name set on the intent in PackageShareAction.share.
                return "com.instagram.android";
            }

            @Override
            public void share(@Analytics.Param2(name = "mode", getter = "getMode") BaseProcessingAndShareActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
                // Runs the package check and launch first; logging below does not depend on
                // whether the launch happened.
                super.share(activity, uri, mimeType, filter);
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("mode", String.valueOf(activity.getMediaMode()));
                attributes.put("filter_title", String.valueOf(filter.getTitle()));
               if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Instagram_Action", attributes);
                }
                Map<String, String> shareAttributes = new LinkedHashMap<>();
                shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
                shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
                if (!((Object) activity instanceof NullContext)) {
                    EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
                }
            }
        }

        /**
         * Shares to one app chosen by getPackageName. Its share is the only shown code that reads
         * errorMessageRes and requestCode.
         */
        abstract static class PackageShareAction extends ClipboardShareAction {
            PackageShareAction(int errorMessageRes, int requestCode) {
                super(errorMessageRes, requestCode);
            }

            protected abstract String getPackageName();

            @Override
            public void shareTo(AbstractArtistoActivity activity, final MoveFileCommand.FileAndUri uri, String mimeType, Filter filter) {
                share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
            }

            public void share(BaseProcessingAndShareActivity activity, final MoveFileCommand.FileAndUri uri, String mimeType, Filter filter) {
                final ArtistoApplication application = (ArtistoApplication) activity.getApplicationContext();
                // setPackage limits resolution to that one app, so no chooser is shown.
                final Intent intent = createIntent(uri, mimeType).setPackage(getPackageName());
                // resolveActivity returns null when no installed activity matches the
                // package-restricted intent, and that is treated as the app being absent.
                final boolean appInstalled = intent.resolveActivity(activity.getPackageManager()) != null;
                if (!appInstalled) {
                    Toast.makeText(application, application.getString(errorMessageRes), Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
            }

            /**
             * EXTRA_STREAM carries the content Uri, and FLAG_GRANT_READ_URI_PERMISSION lets the
             * receiving app open that Uri.
             */
            public Intent createIntent(MoveFileCommand.FileAndUri uri, String mimeType) {
                return new Intent(Intent.ACTION_SEND).setType(mimeType)
                        .putExtra(Intent.EXTRA_STREAM, uri.getUri())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Saves the file to the download directory instead of sending it. It extends the raw
     * ShareAction directly, so no clipboard hashtag is copied, and the -1 arguments fill fields it
     * never reads.
     */
    public static class SaveShareAction extends ShareAction {
        protected SaveShareAction() {
            super(-1, -1);
        }

        @Override
        public void share(@Analytics.Param2(name = "mode", getter = "getMode") AbstractArtistoActivity activity, MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
            // The cast is needed for getSupportLoaderManager and getMediaMode in share below.
            // share logs, and these lines log Share_Save_Action and Share_Action again.
            share((BaseProcessingAndShareActivity) activity, uri, mimeType, filter);
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("mode", String.valueOf(activity.getMediaMode()));
            attributes.put("filter_title", String.valueOf(filter.getTitle()));
            if (!((Object) activity instanceof NullContext)) {
                EventLoggers.getEventLogger(activity).logEvent("Share_Save_Action", attributes);
            }
            Map<String, String> shareAttributes = new LinkedHashMap<>();
            shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
            shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
            if (!((Object) activity instanceof NullContext)) {
                EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
            }
        }


        public void share(@Analytics.Param2(name = "mode", getter = "getMode") BaseProcessingAndShareActivity activity, final MoveFileCommand.FileAndUri uri, String mimeType, @Analytics.Param2(name = "filter_title", getter = "getTitle") Filter filter) {
            // With write permission, the copy starts at once; without it, the permission screen
            // opens and nothing is copied in this call.
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(activity.getApplicationContext())) {
                Bundle args = new Bundle();
                File directory = FileUtils2.getDownloadDirectory();
                // The target name is "artisto." plus the source extension: /cache/out.mp4 becomes
                // artisto.mp4 in the download directory, and a source without an extension gives
                // "artisto.".
                args.putParcelable("bundle_move_file_cmd_params",
                        new MoveFileCommand.MoveFileParams("artisto." + FilenameUtils.getExtension(uri.getFile().getAbsolutePath()),
                                directory.getAbsolutePath(), uri.getFile()));
                // The activity, as LoaderCallbacks, builds the copy loader from the params under
                // bundle_move_file_cmd_params. If a loader with the COPY_FILE id already exists,
                // initLoader reuses it and ignores these args.
                activity.getSupportLoaderManager().initLoader(Loaders.COPY_FILE.getId(), args, activity);
            } else {
                // Opens StoragePermissionActivity for the single storage permission, with the
                // settings hint text. The result returns under request code 299, and this method
                // does not retry the save itself.
                activity.startActivityForResult(
                        new Intent(activity, StoragePermissionActivity.class)
                                .putExtra("bundle_permissions",
                                        new ArrayList<PermissionEntry>(Arrays.asList(PermissionEntry.createStoragePermission())))
                                .putExtra("bundle_permission_suggest_dialog_text",
                                        activity.getString(R.string.system_settings_permission_suggest_storage)),
                        299);
            }
            // Logged in both branches, so a save event is recorded even when only the permission
            // screen was opened.
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("mode", String.valueOf(activity.getMediaMode()));
            attributes.put("filter_title", String.valueOf(filter.getTitle()));
            if (!((Object) activity instanceof NullContext)) {
                EventLoggers.getEventLogger(activity).logEvent("Share_Save_Action", attributes);
            }
            // Generic share event, recorded with the same mode and filter_title as the save event.
            Map<String, String> shareAttributes = new LinkedHashMap<>();
            shareAttributes.put("mode", String.valueOf(activity.getMediaMode()));
            shareAttributes.put("filter_title", String.valueOf(filter.getTitle()));
            if (!((Object) activity instanceof NullContext)) {
                EventLoggers.getEventLogger(activity).logEvent("Share_Action", shareAttributes);
            }
        }
    }
}
