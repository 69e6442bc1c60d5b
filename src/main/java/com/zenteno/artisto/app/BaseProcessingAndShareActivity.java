/*
 * Result screen that shows a processed file and hosts a share bar. onCreate reads the FileAndUri
 * parcel from the opening intent, calls the subclass's onProcessingDone and then adds the share
 * fragment into R.id.sharing_container. As LoaderCallbacks host, it creates the file-copy and
 * OK-upload loaders and reports their results as toasts. onActivityResult routes VK and OK sign-in
 * results. Video swaps in a playback fragment and answers the capture config from intent extras or
 * fixed values; Photo uses an image-pick fragment and adds nothing on processing.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.vk.sdk.VKSdk;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.cmd.VkUploadStrategy;
import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MoveFileLoader;
import com.zenteno.artisto.content.SaveToOdnoklassnikiFileLoader;
import com.zenteno.artisto.content.VkUploadCallbacks;
import com.zenteno.artisto.content.VkUploadCommandFactory;
import com.zenteno.artisto.fragment.AbstractProcessingMediaFragment;
import com.zenteno.artisto.fragment.AbstractShareMediaFragment;
import com.zenteno.artisto.fragment.ImagePickFragment;
import com.zenteno.artisto.fragment.PlaybackProcessedVideoFragment;
import com.zenteno.artisto.fragment.PlaybackVideoFragment;
import com.zenteno.artisto.fragment.VideoShareFragment;

import java.io.File;
import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.ok.android.sdk.Shared;

public abstract class BaseProcessingAndShareActivity extends AbstractArtistoActivity
    implements FileAndUriProvider, FragmentHost, LoaderManager.LoaderCallbacks<CommandStatus<?>> {

    /**
     * Set from the intent in onCreate; setFileAndUri can replace it later.
     */
    private MoveFileCommand.FileAndUri fileAndUri;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        // The opening intent must carry extras holding a FileAndUri under bundle_file_and_uri. If
        // the parcel is missing, the screen stops with IllegalArgumentException before any view
        // work.
        fileAndUri = getIntent().getExtras().getParcelable("bundle_file_and_uri");
        if(fileAndUri == null)
            throw new IllegalArgumentException("mFileAndUriFile not found");

        // onProcessingDone runs before the share container is shown. Video's version also calls
        // showSharingContainer, so the call here then only sets visibility, because the tagged
        // fragment already exists.
        onProcessingDone();
        showSharingContainer();
    }

    /**
     * Any layout returned here must contain R.id.sharing_container, which showSharingContainer and
     * hideSharingContainer look up.
     */
    protected int getLayoutResId() {
        return R.layout.processing_and_share_activity;
    }

    @NonNull
    protected AbstractProcessingMediaFragment getProcessingFragment() {
        // findFragmentByTag gives null when no fragment carries that tag.
        return (AbstractProcessingMediaFragment) getSupportFragmentManager()
                .findFragmentByTag("wait_processing_fragment_tag");
    }

    public AbstractShareMediaFragment getShareFragment() {
        return (AbstractShareMediaFragment) getSupportFragmentManager()
                .findFragmentByTag("sharing_fragment_tag");
    }

    /**
     * Every close of this screen, including one from the back key, plays the pop slide animations.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.pop_slide_out,R.anim.pop_slide_in);
    }

    @Nullable
    @Override public MoveFileCommand.FileAndUri getFileAndUri() {
        // After onCreate the field is non-null, so the processing fragment is asked only if
        // setFileAndUri(null) cleared it. Its answer is then stored through setFileAndUri.
        return fileAndUri == null
                ? setFileAndUri(getProcessingFragment().getFileAndUri())
                : fileAndUri;
    }

    @Override public void hideSharingContainer() {
        findViewById(R.id.sharing_container).setVisibility(View.GONE);
    }

    public void showSharingContainer() {
        findViewById(R.id.sharing_container).setVisibility(View.VISIBLE);
        // The share fragment is added only once. executePendingTransactions applies the add at
        // once, so getShareFragment finds it right after, and a second call only changes
        // visibility.
        if(getShareFragment() == null) {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .add(R.id.sharing_container, createShareFragment(), "sharing_fragment_tag")
                    .commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    protected abstract Fragment createShareFragment();

    public MoveFileCommand.FileAndUri setFileAndUri(MoveFileCommand.FileAndUri fileAndUri) {
        this.fileAndUri = fileAndUri;
        return fileAndUri;
    }

    /**
     * Null when the intent, its extras or the bundle_filter_name entry is missing.
     */
    @Nullable @Override public String getFilterTitle() {
        String stringExtra = null;
        Intent intent = getIntent();

        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                stringExtra = bundle.getString("bundle_filter_name");
            }
        }
        return stringExtra;
    }

    /**
     * The share bar's sign-in results: VK's goes on to the VK upload (or shows its error), an
     * accepted OK sign-in starts the OK upload.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VKSdk.onActivityResult returns true when it handled a VK sign-in result and passed it to
        // the callbacks. Only for other results are the OK request code and RESULT_OK checked.
        // restartLoader starts a fresh upload even when an earlier one exists.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VkUploadCallbacks(getShareFragment()))
                && requestCode == Shared.OK_AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            getSupportLoaderManager().restartLoader(Loaders.UPLOAD_FILE_TO_OK.getId(), null, this);
        }
    }

    /**
     * The share bar's loaders: the copy to Downloads (its params put in the args by the share
     * bar) and the OK upload.
     */
    @Override public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // For COPY_FILE, args must hold the MoveFileParams under bundle_move_file_cmd_params. Any
        // other id gets the OK upload loader.
        if (id == Loaders.COPY_FILE.getId()) {
            return new MoveFileLoader(getApplicationContext(),
                    (MoveFileCommand.MoveFileParams) args.getParcelable("bundle_move_file_cmd_params"));
        }
        // The filter title, processed file and share fragment's filter are read when the loader is
        // created, not when it runs.
        return new SaveToOdnoklassnikiFileLoader(getApplicationContext(), new SaveToOdnoklassnikiFileLoader.SaveParams(
                getFilterTitle(), getFileAndUri().getFile(), getShareFragment().getFilter()));
    }

    @Override public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        int message;
        // BaseCmd.statusOK picks the success or failure text. Any loader other than COPY_FILE is
        // reported as an OK upload.
        if (loader.getId() == Loaders.COPY_FILE.getId()) {
            message = BaseCmd.statusOK(data) ? R.string.copy_file_ok : R.string.copy_file_failed;
        } else {
            message = BaseCmd.statusOK(data) ? R.string.upload_success : R.string.unable_upload_video_to_ok;
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override public void onLoaderReset(Loader<CommandStatus<?>> loader) {}

    /**
     * The default back handling runs first, and the event is logged after it.
     */
    @Override @Analytics(type = Analytics.Type.ACTION) public void onBackPressed() {
        super.onBackPressed();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // A NullContext skips this event. params is always sent empty.
        if (!((Object) this instanceof NullContext)) {
            EventLoggers.getEventLogger(this).logEvent("Back_From_Result_Action", params);
        }
    }

    /**
     * Video result screen whose layout holds R.id.container and R.id.playback_container as well as
     * the share container. Its recording-side config methods ignore their input and return fixed
     * values (0, -1, false, position 2). Its encoding, icon and label settings come from intent
     * extras with defaults.
     */
    public static class Video extends BaseProcessingAndShareActivity
        implements VideoCaptureConfig{

        @Override protected int getLayoutResId() {
            return R.layout.processing_and_share_video_activity;
        }

        @Override protected Fragment createShareFragment() {
            return new VideoShareFragment();
        }

        /**
         * Each call returns a new factory that turns VK upload params into a video upload
         * strategy.
         */
        @Override public VkUploadCommandFactory getVkUploadCommandFactory() {
            return new VkUploadCommandFactory() {
                @Override
                public VkUploadStrategy createUploadCommand(VkGetVideoUploadParamsCommand.Params params) {
                    return new VkUploadStrategy.VkVideoUploadStrategy(params);
                }
            };
        }

        /**
         * Hides the processing container and shows the processed file in the playback container
         * before showing the share bar.
         */
        @Override public void onProcessingDone() {
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.playback_container).setVisibility(View.VISIBLE);
            showPlayback(getFileAndUri().getFile());
            showSharingContainer();
        }

        public void showPlayback(File file) {
            findViewById(R.id.playback_container).setVisibility(View.VISIBLE);
            // replace drops any earlier playback fragment in the container, so repeated calls keep
            // only one.
            PlaybackVideoFragment videoFragment = createPlaybackFragment(file);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.playback_container, videoFragment)
                    .commitAllowingStateLoss();
        }

        private PlaybackVideoFragment createPlaybackFragment(File file) {
            Bundle intentExtra = getIntent().getExtras();
            // The file goes in as a file-scheme URI string, and the intent's extras are passed
            // along with the false flag.
            return PlaybackProcessedVideoFragment.newProcessedInstance(
                    Uri.fromFile(file).toString(),
                    false,
                    intentExtra
            );
        }

        @Override public void onRetry(@Nullable String outputUri) {}

        @Override public void onRecordingStopped(@Nullable String outputUri, boolean limitReached) {}

        @Override public void setRecordingStart(long startTime) {}

        @Override public long getRecordingStart() {
            return 0;
        }

        @Override public long getRecordingEnd() {
            return 0;
        }

        @Override public boolean hasLengthLimit() {
            return false;
        }

        @Override public boolean isCountdownImmediately() {
            return false;
        }

        @Override public long getLengthLimit() {
            return 0l;
        }

        @Override public void setCameraPosition(int cameraPosition) {}

        @Override public void toggleCameraPosition() {

        }

        @Override public int getCameraPosition() {
            // Fixed at 2, the position CameraActivityImpl.toggleCameraPosition moves to for the
            // back camera.
            return 2;
        }

        @Override public void setFrontCameraId(int cameraId) {

        }

        @Override public void setBackCameraId(int cameraId) {

        }

        @Override public int getFrontCameraId() {
            // -1 is the value CameraActivityImpl's toggle treats as no stored camera id.
            return -1;
        }

        @Override public int getBackCameraId() {
            return -1;
        }

        @Override public void onVideoSaved(String path) {}

        @Override public boolean shouldAutoSubmit() {
            return false;
        }

        @Override public void setRecorded(boolean flag) {

        }

        @Override public boolean isRecorded() {
            return false;
        }

        /**
         * Each getter from here reads one intent extra and falls back to the given or built-in
         * default when it is absent.
         */
        @Override public int getAudioBitRate(int def) {
            return getIntent().getIntExtra("audio_encoding_bit_rate", def);
        }

        @Override public int getVideoFrameRate(int def) {
            return getIntent().getIntExtra("video_frame_rate", def);
        }

        @Override public float getPreferredAspect() {
            return getIntent().getFloatExtra("video_preferred_aspect",
                    4f / 3f);
        }

        @Override public int getPreferredHeight() {
            return getIntent().getIntExtra("video_preferred_height", 720);
        }

        @Override public long getMaxFileSize() {
            return getIntent().getLongExtra("max_allowed_file_size", -1);
        }

        @Override public int getQualityProfile() {
            Intent intent = getIntent();
            return intent.getIntExtra("quality_profile",
                    1);
        }

        @Override @DrawableRes public int getPauseIcon() {
            return getIntent().getIntExtra("icon_pause",
                    R.drawable.evp_action_pause);
        }

        @Override @DrawableRes public int getPlayIcon() {
            return getIntent().getIntExtra("icon_play",
                    R.drawable.evp_action_play);
        }

        @Override @DrawableRes public int getStopIcon() {
            return getIntent().getIntExtra("icon_stop",
                    R.drawable.mcam_action_stop);
        }

        @Override @DrawableRes public int getRecordIcon() {
            return getIntent().getIntExtra("icon_record",
                    R.drawable.mcam_action_capture);
        }

        @Override @StringRes public int getRetryLabel() {
            return getIntent().getIntExtra("label_retry", R.string.mcam_retry);
        }

        @Override @StringRes public int getUseVideoLabel() {
            return getIntent().getIntExtra(
                    "label_use_video", R.string.mcam_use_video);
        }
    }

    /**
     * Photo result screen using the base layout and an image-pick share fragment. onProcessingDone
     * does nothing, so onCreate only shows the share bar.
     */
    public static class Photo extends BaseProcessingAndShareActivity {

        @Override protected Fragment createShareFragment() {
            return new ImagePickFragment();
        }

        /**
         * Each call returns a new factory that turns the same VK upload params type into a photo
         * upload strategy.
         */
        @Override public VkUploadCommandFactory getVkUploadCommandFactory() {
            return new VkUploadCommandFactory() {
                @Override
                public VkUploadStrategy createUploadCommand(VkGetVideoUploadParamsCommand.Params params) {
                    return new VkUploadStrategy.VkPhotoUploadStrategy(params);
                }
            };
        }

        @Override public void onProcessingDone() {

        }
    }
}
