/*
 * Shows a horizontal strip of filters for a video while two loaders run side by side: one fetches
 * the filter list, the other uploads the video named in the activity intent. Picking a filter
 * starts an apply loader for the uploaded file id, either right away if the upload has already
 * succeeded, or from the upload callback once it does. The three loader results are kept in
 * uploadStatus, stylesStatus and applyStatus, and the retry button, filter selection and result
 * handlers read them to decide which loader to restart. A finished apply is handed to the host
 * activity's openResult, so the activity must implement ProcessingStarter.
 */
package com.zenteno.artisto.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.ProcessingStarter;
import com.zenteno.artisto.cmd.ApplyFilterCmdBase;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;
import com.zenteno.artisto.cmd.net.FetchFiltersCommandBase;
import com.zenteno.artisto.cmd.net.UploadMediaCommand;
import com.zenteno.artisto.content.ApplyFilterLoader;
import com.zenteno.artisto.content.FetchFiltersLoader;
import com.zenteno.artisto.content.FilterCommandLoader;
import com.zenteno.artisto.content.FilterStatusLoader;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.UploadVideoLoader;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.filterlist.FilterAdapter;
import com.zenteno.artisto.fragment.filterlist.FilterItemDecoration;
import com.zenteno.artisto.util.resize.ImageResizeUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static com.zenteno.artisto.cmd.ArtistoCommand.statusERROR;
import static com.zenteno.artisto.cmd.ArtistoCommand.statusID_NOT_FOUND;
import static com.zenteno.artisto.cmd.ArtistoCommand.statusNOT_COMPLETED;
import static com.zenteno.artisto.cmd.ArtistoCommand.statusOK;

/**
 * Serves as the loader callbacks for the apply loader and as the listener the filter adapter
 * reports taps to; the upload and filter-list loaders use separate callback objects.
 */
public class HorizontalRecyclerFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, FilterAdapter.FilterSelectListener {

    private View rootView;
    private RecyclerView filtersRecycler;
    private FilterAdapter filterAdapter;
    /**
     * Stays set while the apply is pending, including through a re-upload, and is cleared on
     * success or cancel so that a later upload result does not start another apply.
     */
    private @Nullable Filter selectedFilter;

    private View progressView;
    private View retryButton;
    private View cancelButton;

    private File videoFile;
    private AnimationDrawable progressAnimation;

    /**
     * Last status from each loader, null before the first result or after a reset; retry restarts
     * only the loaders whose stored status is an error.
     */
    @Nullable
    private CommandStatus<?> uploadStatus;
    @Nullable
    private CommandStatus<?> stylesStatus;
    private @Nullable CommandStatus<?> applyStatus;

    /**
     * Set from a successful apply and cleared again in onProcessingDone, so it is non-null only
     * while openResult and showFilters run.
     */
    private MoveFileCommand.FileAndUri processedFile;

    /**
     * Taken from the intent with a default of true and sent with every apply request.
     */
    private boolean squaredImages;

    /**
     * Callback objects for the upload and filter-list loaders; each holds the fragment as its host
     * and writes into its status fields.
     */
    private final UploadCallbacks uploadCallbacks = new UploadCallbacks(this);
    private final StylesCallbacks stylesCallbacks = new StylesCallbacks(this);
    private final ApplyFilterCallbacks applyCallbacks = new ApplyFilterCallbacks(this);

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // These keys must match the ones startApplyFilter writes. That method is the only one that
        // registers this fragment as loader callbacks, so args is its bundle.
        final String filterId = args.getString("bundle_filter_id");
        final String uploadedFileId = args.getString("bundle_uploade_file");
        return createApplyLoader(new FilterCommandLoader.FilterParams.Builder()
                .setCommandParams(new BaseApplyFilterCommand.Params(uploadedFileId, filterId, squaredImages))
                .setOutputName(getOutputName())
                .setOutputFile(videoFile)
                .build());
    }

    /**
     * Loader factories for the upload, the filter list and the apply; the defaults are the video
     * ones, and the photo screen overrides them. The application context is passed so the
     * loaders do not hold on to the activity.
     */
    protected Loader<CommandStatus<?>> createUploadLoader(int id, Bundle args) {
        return new UploadVideoLoader(getContext().getApplicationContext(), videoFile);
    }

    protected Loader<CommandStatus<?>> createFiltersLoader(int id, Bundle args) {
        return new FetchFiltersLoader(getContext().getApplicationContext());
    }

    protected Loader<CommandStatus<?>> createApplyLoader(FilterCommandLoader.FilterParams params) {
        return new ApplyFilterLoader(getContext().getApplicationContext(), params.getCommandParams(),
                params.getOutputName(), params.getOutputFile());
    }

    /**
     * File name the processed result is saved under.
     */
    protected String getOutputName() {
        return "video.mp4";
    }

    protected File getVideoFile() {
        return videoFile;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only the apply loader reports here, because only startApplyFilter passes this fragment
        // to the LoaderManager.
        handleApplyStatus(loader, (CommandStatus<?>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    @Override
    public void onAttach(final Context ctx) {
        super.onAttach(ctx);

        // getHostActivity casts the activity to ProcessingStarter, so a wrong host fails here at
        // attach rather than when processing finishes.
        if(!(ctx instanceof ProcessingStarter)) {
            throw new IllegalArgumentException("activity must be ProcessingStarter");
        }

    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing video_file extra is a hard error, since there is then no file to upload or
        // write to.
        final String f = getActivity().getIntent().getStringExtra("video_file");
        if(f == null) {
            throw new IllegalArgumentException("cannot create recycler without params");
        }
        videoFile = new File(f);
        squaredImages = getActivity().getIntent().getBooleanExtra("bundle_squared_images", true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.horizontal_recyler_fragment, null);
        filtersRecycler = (RecyclerView) rootView.findViewById(R.id.filters_recycler);

        // Filters scroll sideways in a single row.
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        filtersRecycler.setLayoutManager(llm);

        filtersRecycler.addItemDecoration(new FilterItemDecoration(getContext().getApplicationContext()));
        filterAdapter = new FilterAdapter(this);

        progressView = rootView.findViewById(R.id.progress);

        // The same drawable is started and stopped by showProgress, showRetry, showFilters and
        // onStop.
        progressAnimation = ImageResizeUtils.getProgressDrawable(getActivity().getApplicationContext());
        progressView.setBackground(progressAnimation);
        getActivity().runOnUiThread(new StrartAnimEvent());

        retryButton = rootView.findViewById(R.id.retry_filters_loading_btn);
        cancelButton = rootView.findViewById(R.id.cancel_button);

        bindButtons();
        // Both loaders use initLoader, so after a configuration change the existing loaders and
        // their results are reused instead of fetching and uploading again.
        initStylesLoader();
        initUploadLoader();

        return rootView;
    }

    private class StrartAnimEvent implements Runnable {
        @Override
        public void run() {
            progressAnimation.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is attached only while the fragment is resumed and is detached again in
        // onPause.
        filtersRecycler.setAdapter(filterAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        filtersRecycler.setAdapter(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        progressAnimation.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the view cancels both the apply and the upload loads.
        cancelUpload();
    }

    /**
     * This and the next two methods switch between three screen states: progress with the cancel
     * button, retry alone, and the filter list alone; each also starts or stops the animation.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        filtersRecycler.setVisibility(View.GONE);
        progressAnimation.start();
    }

    private void showRetry() {
        progressView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        filtersRecycler.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        progressAnimation.stop();
    }

    public void showFilters() {
        progressView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        filtersRecycler.setVisibility(View.VISIBLE);
        progressAnimation.stop();
    }


    //START INITIAL LOAODER CALLBACKS METHODS
    private Loader<CommandStatus<?>> restartUploadLoader() {
        // Unlike initUploadLoader, this discards any earlier upload loader and its result and
        // uploads again.
        return getLoaderManager().restartLoader(Loaders.UPLOAD_VIDEO.getId(), null, uploadCallbacks);
    }

    private Loader<CommandStatus<?>> initUploadLoader() {
        return getLoaderManager().initLoader(Loaders.UPLOAD_VIDEO.getId(), null, uploadCallbacks);
    }


    private void initStylesLoader() {
        getLoaderManager().initLoader(Loaders.GET_STYLES_FROM_SERVER.getId(), null, stylesCallbacks);
    }

    private void restartStylesLoader() {
        // Used by retry to fetch the filter list again after an error.
        getLoaderManager().restartLoader(Loaders.GET_STYLES_FROM_SERVER.getId(), null, stylesCallbacks);
    }


    private void bindButtons() {
        retryButton.setOnClickListener(new RetryClickListener());
        cancelButton.setOnClickListener(new BackClickListener());
    }

    /**
     * Cancels the apply first, which also clears selectedFilter, then cancels the upload load if
     * that loader exists; the upload loader is cancelled but not destroyed.
     */
    public void cancelUpload() {
        cancelApplyFilter();
        Loader<?> loader = getLoaderManager().getLoader(Loaders.UPLOAD_VIDEO.getId());
        if(loader != null) {
            loader.cancelLoad();
        }
    }

    public void cancelApplyFilter() {
        Loader<?> loader = getLoaderManager().getLoader(Loaders.APPLY_FILTER.getId());
        if(loader != null) {
            loader.cancelLoad();
            // Destroying the loader as well as cancelling it means a late result is no longer
            // delivered to handleApplyStatus.
            getLoaderManager().destroyLoader(Loaders.APPLY_FILTER.getId());
        }
        // Clearing the selection stops a later OK upload result from starting an apply for it.
        selectedFilter = null;
    }

    /**
     * Receives the filter-list loader's results on behalf of the host fragment.
     */
    private static class StylesCallbacks implements LoaderManager.LoaderCallbacks {


        private final HorizontalRecyclerFragment host;

        private StylesCallbacks(final HorizontalRecyclerFragment host) {
            this.host = host;
        }

        @Override
        public Loader<CommandStatus<?>> onCreateLoader(int i, Bundle args) {
            return host.createFiltersLoader(i, args);
        }


        @Override
        public void onLoadFinished(Loader tLoader, Object data) {
            handleStylesStatus(tLoader, (CommandStatus<?>) data);
        }

        public void handleStylesStatus(final Loader<CommandStatus<?>> tLoader,
                                       final CommandStatus<?> st) {
            host.stylesStatus = st;
            // On OK the list is filled and shown, then the loader is destroyed so that a later
            // initStylesLoader fetches again; a status that is neither OK nor error changes
            // nothing.
            if(statusOK(st)) {
                host.showFilters();
                // The photo list comes inside a Result, the video list as it is.
                Object data = st.getData();
                List styles = data instanceof FetchFiltersCommandBase.Result
                        ? ((FetchFiltersCommandBase.Result) data).getFilters() : (List) data;
                host.filterAdapter.setFilters(styles);
                host.getLoaderManager().destroyLoader(tLoader.getId());
            } else if (statusERROR(st)) {
                host.showRetry();
            }
        }


        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    private void onProcessingDone() {
        // openResult runs while processedFile still holds the result, so it is reachable through
        // getProcessedFile during that call; afterwards the file and the selection are both
        // cleared.
        getHostActivity().openResult();
        showFilters();
        processedFile = null;
        selectedFilter = null;
    }

    /**
     * Receives the upload loader's results on behalf of the host fragment.
     */
    private static class UploadCallbacks implements LoaderManager.LoaderCallbacks {

        private final HorizontalRecyclerFragment host;

        private UploadCallbacks(final HorizontalRecyclerFragment host) {
            this.host = host;
        }


        @Override
        public Loader<CommandStatus<?>> onCreateLoader(int i, Bundle args) {
            return host.createUploadLoader(i, args);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            handleUploadStatus(loader, (CommandStatus<?>)data);
        }

        @Override
        public void onLoaderReset(Loader tLoader) {

        }

        /**
         * The status is stored even when no filter is selected yet. onFilterSelected later reads
         * the file id from it through getUploadedFileId.
         */
        public void handleUploadStatus(final Loader<CommandStatus<?>> tLoader,
                                       final CommandStatus<?> st) {
            host.uploadStatus = st;
            // Only an OK upload with a filter already picked starts the apply and destroys the
            // upload loader. With no filter picked yet, the loader is kept.
            if(host.selectedFilter != null && statusOK(st)) {
                final String uploadedFile = host.getUploadedFileId();
                host.startApplyFilter(host.selectedFilter, uploadedFile);
                host.showProgress();
                host.getLoaderManager().destroyLoader(tLoader.getId());
            }

            // An error shows the retry state whether or not a filter is selected.
            if(statusERROR(st)) {
                host.showRetry();
            }
        }


    }


    public static class ApplyFilterCallbacks implements LoaderManager.LoaderCallbacks {

        private HorizontalRecyclerFragment host;

        public ApplyFilterCallbacks(HorizontalRecyclerFragment host) {
            this.host = host;
        }

        @Override
        public final Loader<CommandStatus<?>> onCreateLoader(int i, Bundle args) {
            // Needs an OK upload status, because getUploadedFileId returns null otherwise and
            // creation then throws.
            final String uploadedFile = host.getUploadedFileId();
            if(uploadedFile == null) {
                throw new IllegalArgumentException("file id null");
            }

            return new FilterStatusLoader(host.getContext().getApplicationContext(),
                    new FilterStatusLoader.FileIdAndAlias(uploadedFile, "video.mp4"));
        }


        @Override
        public void onLoadFinished(final Loader tLoader, final Object data) {
            handleApplyStatus(tLoader, (CommandStatus<?>) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }


        public final void handleApplyStatus(final Loader<CommandStatus<?>> tLoader,
                                            final CommandStatus<?> st) {

            host.applyStatus = st;
            if(statusOK(st)) {
                final MoveFileCommand.FileAndUri res = (MoveFileCommand.FileAndUri) st.getData();
                host.processedFile = res;
                host.onProcessingDone();
                host.getLoaderManager().destroyLoader(tLoader.getId());
            } else if(statusID_NOT_FOUND(st)) {
                // Clearing uploadStatus makes getUploadedFileId return null.
                host.uploadStatus = null;

            } else if(statusERROR(st)) {
                host.showRetry();
            } else if (statusNOT_COMPLETED(st)){
                host.showRetry();
                Toast.makeText(
                        host.getContext().getApplicationContext(),
                        R.string.processing_timeout_expired,
                        Toast.LENGTH_SHORT
                ).show();


            }
        }
    }


    /**
     * Handles each apply result and destroys the apply loader at the end for every status, so a
     * finished result is not delivered again.
     */
    public void handleApplyStatus(final Loader<CommandStatus<?>> tLoader,
                                  final CommandStatus<?> st) {


        applyStatus = st;
        if(statusOK(st)) {
            // The photo apply gives the file inside an ApplyFilterResult, the video apply the
            // file itself.
            final MoveFileCommand.FileAndUri res = st.getData() instanceof ApplyFilterCmdBase.ApplyFilterResult
                    ? ((ApplyFilterCmdBase.ApplyFilterResult) st.getData()).getFileAndUri()
                    : (MoveFileCommand.FileAndUri) st.getData();


            processedFile = res;

            onProcessingDone();

            getLoaderManager().destroyLoader(tLoader.getId());


        } else if(statusID_NOT_FOUND(st)) {
            // Once uploadStatus is null, getUploadedFileId returns null; the upload is started
            // again, and its success starts the apply for the selected filter.
            uploadStatus = null;
            restartUploadLoader();

        } else if(statusERROR(st)) {
            // A later retry restarts the apply, because the upload status is still OK and
            // selectedFilter is still set.
            showRetry();
        } else if (statusNOT_COMPLETED(st)){
            // A timed-out apply gets the same retry screen as an error, plus a short toast.
            showRetry();
            Toast.makeText(
                    getContext().getApplicationContext(),
                    R.string.processing_timeout_expired,
                    Toast.LENGTH_SHORT
            ).show();

        }

        getLoaderManager().destroyLoader(tLoader.getId());
    }



    private ProcessingStarter getHostActivity() {
        return (ProcessingStarter) getActivity();
    }

    /**
     * Cancel button: drops the apply and its selection and returns to the filter list; the upload
     * loader is left as it is.
     */
    private class BackClickListener implements View.OnClickListener {

        @Override
        @Analytics(type = Analytics.Type.ACTION)
        public void onClick(View v) {
            cancelApplyFilter();
            getLoaderManager().destroyLoader(Loaders.APPLY_FILTER.getId());
            showFilters();
            ContextWrapper ctx;
            // The event is logged only while the fragment is attached; otherwise the NullContext
            // check skips it.
            if(isAdded()) {
                ctx = getActivity();
            } else {
                ctx = new NullContext();
            }
            Map<String, String> param = new LinkedHashMap<>();
            if(!(ctx instanceof NullContext)) {
                EventLoggers.getEventLogger(ctx).logEvent("Back_From_Processing_Action", param);
            }
        }
    }

    /**
     * Restarts only what failed. Example: the upload is OK, the apply ended in error and a filter
     * is selected; neither loader restarts, and the last check starts the apply again with the
     * same file id.
     */
    private class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showProgress();
            // Clearing applyStatus means an earlier ID_NOT_FOUND no longer makes onFilterSelected
            // upload again.
            applyStatus = null;
            if(statusERROR(uploadStatus)) {
                uploadStatus = null;
                restartUploadLoader();
            }
            if(statusERROR(stylesStatus)) {
                stylesStatus = null;
                restartStylesLoader();
            }
            // This runs after the restarts. If the upload was just restarted, uploadStatus is null
            // here, and the apply waits for the upload callback instead.
            if(statusOK(uploadStatus) && selectedFilter != null) {
                startApplyFilter(selectedFilter, getUploadedFileId());
            }
        }
    }


    @Override
    @Analytics(type = Analytics.Type.ACTION)
    public void onFilterSelected(final Filter f) {
        // Records the pick, then either starts the apply with the uploaded id, shows progress
        // while the upload is still running, or shows the retry state if the upload failed.
        selectedFilter = f;

        final String uploadedFileId = getUploadedFileId();

        // After the server reported the uploaded id as not found, a new pick uploads the video
        // again.
        if(statusID_NOT_FOUND(applyStatus)) {
            uploadStatus = null;
            restartUploadLoader();
        }

        if(uploadedFileId == null) {
            if(statusERROR(uploadStatus)) {
                // Sets the same screen state as showRetry, one field at a time.
                filtersRecycler.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                progressAnimation.stop();
            } else {
                // With no id and no error, the upload is still running, and its callback will
                // start the apply for selectedFilter.
                showProgress();
            }
        } else  {
            startApplyFilter(f, uploadedFileId);
            showProgress();
        }

        ContextWrapper ctx;
        if(isAdded()) {
            ctx = getActivity();
        } else {
            ctx = new NullContext();
        }
        Map<String, String> param = new LinkedHashMap<>();
        FilterAnalyticsHelper h = new FilterAnalyticsHelper();
        param.put("title", String.valueOf(h.getTitle(f)));
        // isEnabled always returns false, so the event is logged whenever the fragment is
        // attached.
        boolean isCleared = h.isEnabled();
        if(ctx instanceof NullContext || isCleared) {
        } else {
            EventLoggers
                    .getEventLogger(ctx).logEvent("FilterSelection_Action", param);
        }

    }

    @Nullable
    private String getUploadedFileId() {
        // Null unless the last upload status is OK.
        // The video upload gives a Result, the photo upload the id itself.
        return statusOK(uploadStatus) ? (uploadStatus.getData() instanceof UploadMediaCommand.Result
                ? ((UploadMediaCommand.Result) uploadStatus.getData()).getUploadedFileId()
                : (String) uploadStatus.getData()) : null;
    }


    public void startApplyFilter(final Filter f, final String fileId) {
        // restartLoader replaces any apply already in progress, so picking another filter abandons
        // the earlier request; onCreateLoader reads these bundle keys back.
        final Bundle args = new Bundle();
        args.putString("bundle_uploade_file", fileId);
        args.putString("bundle_filter_id", f.getServerId());
        getLoaderManager()
                .restartLoader(Loaders.APPLY_FILTER.getId(), args, this);
    }

    /**
     * Takes no arguments: the video path and the squared flag come from the activity intent in
     * onCreate.
     */
    public static <T extends Parcelable> HorizontalRecyclerFragment newInstance() {
        return createInstance();
    }

    @NonNull
    private static <T extends Parcelable> HorizontalRecyclerFragment createInstance() {

        final HorizontalRecyclerFragment f  = new HorizontalRecyclerFragment();

        return f;
    }


    public MoveFileCommand.FileAndUri getProcessedFile() {
        return processedFile;
    }


    /**
     * Unlike isProgressShowing, this also needs an OK upload, so it is false while the progress
     * screen is waiting on the upload.
     */
    public boolean isReadyForApply() {
        return statusOK(uploadStatus) && cancelButton.getVisibility() == View.VISIBLE && progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * True while the progress is on screen, an upload waiting for the selection included.
     */
    public boolean isProgressShowing() {
        return progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * Supplies the filter title that is logged on selection.
     */
    private static class FilterAnalyticsHelper {


        public String getTitle(Filter f) {
            return f.getTitle();
        }

        public FilterAnalyticsHelper() {
        }

        public boolean isEnabled() {
            return false;
        }

    }

    /**
     * Null before any pick and after a success or cancel.
     */
    public @Nullable Filter getSelectedFilter() {
        return selectedFilter;
    }
}
