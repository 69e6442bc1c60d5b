/*
 * An abstract fragment that shows an animated progress view while a loader polls the processing
 * status of an uploaded file. The file id comes from the fragment arguments, or else from the
 * activity intent; the loader is started in onCreate. A finished load is routed by status: OK
 * stores the FileAndUri and hands it to the subclass's onFileLoaded, ERROR shows a retry button,
 * and NOT_COMPLETED closes the activity. Cancel stops the loader and finishes the activity; retry
 * rebuilds the loader with a fresh load. The host activity must implement FileAndUriProvider,
 * which hides its sharing container on error and retry.
 */
package com.zenteno.artisto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.FileAndUriProvider;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.content.FilterStatusLoader;
import com.zenteno.artisto.content.Loaders;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractProcessingMediaFragment")
public abstract class AbstractProcessingMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private static final Log LOG = Log.getLog(AbstractProcessingMediaFragment.class);
    protected View progressView;
    protected Button cancelButton;
    protected Button retryButton;

    private View rootView;

    private String fileId;
    @Nullable
    private MoveFileCommand.FileAndUri fileAndUri;

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every result from this fragment's loader is treated as a CommandStatus.
        handleLoadStatus(loader, (CommandStatus) data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getHostProvider casts the activity to FileAndUriProvider, so this is checked early.
        if (!(context instanceof FileAndUriProvider)) {
            throw new IllegalStateException("Activity must be impl host interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments take priority over the activity intent; with neither the fragment cannot
        // start.
        fileId = args != null ? args.getString("bundle_uploaded_file_id") : null;
        if (fileId == null) {
            Activity activity = getActivity();
            fileId = activity.getIntent().getStringExtra("bundle_uploaded_file_id");
            if (fileId == null) {
                throw new IllegalArgumentException("cannot start frag without file id");
            }
        }
        // initLoader reuses a loader that already exists under this id, so a recreated fragment
        // reconnects to the running load.
        getLoaderManager().initLoader(Loaders.FILTER_STATUS.getId(), null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.processing_media_fragment, null);

        progressView = rootView.findViewById(R.id.progress);
        retryButton = (Button) rootView.findViewById(R.id.retry_image_loading_btn);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        retryButton.setOnClickListener(new RetryClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
        showProgress();
        return rootView;
    }

    private void showProgress() {
        // The progress view's background must be an AnimationDrawable or this cast throws.
        AnimationDrawable animBg = (AnimationDrawable) progressView.getBackground();
        getActivity().runOnUiThread(new StartProgressAnimEvent(animBg));
    }

    @Override
    public final Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // Pairs the id read in onCreate with the subclass's getFileId value.
        return new FilterStatusLoader(getContext(), new FilterStatusLoader.FileIdAndAlias(fileId, getFileId()));
    }

    public final void handleLoadStatus(Loader<CommandStatus<?>> loader, CommandStatus<?> status) {
        // A status matching none of the three checks leaves the UI unchanged.
        if (ArtistoCommand.statusOK(status)) {
            MoveFileCommand.FileAndUri fileAndUri = (MoveFileCommand.FileAndUri) status.getData();
            // Stored before the callback so the subclass can read it through getFileAndUri.
            setFileAndUri(fileAndUri);
            onFileLoaded(loader, fileAndUri);
        } else if (ArtistoCommand.statusERROR(status)) {
            showRetryState();
        } else if (ArtistoCommand.statusNOT_COMPLETED(status)) {
            finishWithError();
        }
    }

    protected abstract String getFileId();

    public abstract void onFileLoaded(Loader<CommandStatus<?>> loader, MoveFileCommand.FileAndUri fileAndUri);

    public FileAndUriProvider getHostProvider() {
        return (FileAndUriProvider) getActivity();
    }

    public void showRetryState() {
        getHostProvider().hideSharingContainer();
        // Only the retry button stays visible; it restarts the load.
        retryButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    @Nullable
    public MoveFileCommand.FileAndUri getFileAndUri() {
        return fileAndUri;
    }

    private void finishWithError() {
        progressView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        getHostProvider().hideSharingContainer();
        getActivity().finish();
    }

    public void setFileAndUri(@Nullable MoveFileCommand.FileAndUri fileAndUri) {
        this.fileAndUri = fileAndUri;
    }

    private class CancelClickListener implements View.OnClickListener {
        @Analytics(type = Analytics.Type.ACTION)
        @Override
        public void onClick(View v) {
            // Cancels the running status load before the activity closes.
            getLoaderManager().getLoader(Loaders.FILTER_STATUS.getId()).cancelLoad();
            getActivity().finish();

            ContextWrapper context;
            // Analytics is logged only while the fragment is still attached; otherwise the
            // NullContext placeholder is skipped.
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            // The event is logged with an empty parameter map.
            Map<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("Back_From_Processing_Action", params);
            }
        }
    }

    private class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            getHostProvider().hideSharingContainer();
            progressView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            // restartLoader drops the old loader and builds a new one through onCreateLoader.
            getLoaderManager().restartLoader(Loaders.FILTER_STATUS.getId(), null, AbstractProcessingMediaFragment.this);
        }
    }

    private static class StartProgressAnimEvent implements Runnable {
        private final AnimationDrawable mAnimBg;

        public StartProgressAnimEvent(AnimationDrawable animBg) {
            mAnimBg = animBg;
        }

        @Override
        public void run() {
            mAnimBg.start();
        }
    }


}
