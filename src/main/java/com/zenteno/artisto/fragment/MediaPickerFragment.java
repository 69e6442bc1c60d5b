/*
 * Lists media from the content URI given in the activity intent in a two-column grid, and opens
 * the trim screen for the item the user picks. Loading goes through one MediaFilesLoader with the
 * fragment as its callbacks. It is started from onResume only when all permissions are granted and
 * the adapter is still empty, and it always asks for the first 75 items. A tap passes the current
 * intent extras, with the file path added, on to TrimVideoActivity and logs the choice.
 */
package com.zenteno.artisto.fragment;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.Permission;
import com.zenteno.artisto.app.TrimVideoActivity;
import com.zenteno.artisto.cmd.LoadImagesCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MediaFilesLoader;
import com.zenteno.artisto.content.OffsetAndLimit;
import com.zenteno.artisto.fragment.filterlist.GridSpacingDecoration;
import com.zenteno.artisto.fragment.filterlist.MediaAdapter;

import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static com.zenteno.artisto.cmd.ArtistoCommand.statusOK;

public class MediaPickerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        MediaAdapter.MediaSelectListener {

    private View rootView;
    private RecyclerView mediaRecycler;
    private MediaAdapter mediaAdapter;
    private View progressView;
    /**
     * Page of the most recently created loader, set in onCreateLoader from its bundle.
     */
    private OffsetAndLimit pageParams;

    private Uri externalUri;

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int i, Bundle args) {
        // The bundle comes from createPageArgs, so these are offset 0 and limit 75.
        final int pageOffset = args.getInt("offset");
        final int pageLimit = args.getInt("limit");
        pageParams = new OffsetAndLimit(pageOffset, pageLimit);
        return new MediaFilesLoader(getContext().getApplicationContext(),
                new LoadImagesCommand.LoadImagesParams(externalUri, pageParams));
    }

    @Override
    public void onLoadFinished(Loader tLoader, Object data) {
        handleMediaResult(tLoader, (CommandStatus<?>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content URI is required; a missing extra fails in onCreate.
        externalUri = (Uri) getActivity().getIntent()
                .getExtras().getParcelable("external_content_uri");

        if(externalUri == null) {
            throw new IllegalArgumentException("uri not found");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_picker_fragment, null);
        mediaRecycler = (RecyclerView) rootView.findViewById(R.id.media_picker_recycler);
        progressView = rootView.findViewById(R.id.progress);
        mediaAdapter = new MediaAdapter(this);
        // Two columns, matching the count passed to GridSpacingDecoration below, which uses the
        // padding dimension for the gaps.
        GridLayoutManager gllm = new GridLayoutManager(getContext().getApplicationContext(),
                2,
                GridLayoutManager.VERTICAL, false);
        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.settings_circle_button_padding);
        mediaRecycler.addItemDecoration(new GridSpacingDecoration(2,
                spaceSize, true));

        mediaRecycler.setAdapter(mediaAdapter);
        mediaRecycler.setLayoutManager(gllm);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so loading starts on the first resume after all permissions are
        // granted.
        loadMediaIfPermitted();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void loadMediaIfPermitted() {
        if (Permission.isAllPermissionsGranted(getActivity().getApplicationContext())
                && mediaAdapter.getItemCount() == 0) {
            getLoaderManager().initLoader(Loaders.GET_FILES_FROM_MEDIA_STORE.getId(),
                    createPageArgs(), this);
        }
    }

    private static Bundle createPageArgs() {
        Bundle args = new Bundle();
        args.putInt("offset", 0);
        // A single page only; nothing in this fragment asks for later pages.
        args.putInt("limit", 75);
        return args;
    }

    public void handleMediaResult(final Loader<CommandStatus<?>> loader,
                                  final CommandStatus<?> st) {
        // Statuses other than OK are ignored, so the progress view stays visible.
        if (statusOK(st)) {
            List files = (List) st.getData();
            // On an empty list only a toast appears, and the grid stays hidden.
            if (files.isEmpty()) {
                Toast.makeText(getContext(), R.string.file_list_is_empty, Toast.LENGTH_SHORT).show();
                progressView.setVisibility(View.GONE);
            } else {
                mediaAdapter.setUris(files);
                mediaRecycler.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    @Analytics(name = "Video_From_Gallery", type = Analytics.Type.ACTION)
    public void onMediaSelected(final Uri filePath) {

        // Forwards every extra of the current intent, the content URI among them, plus the path of
        // the picked file.
        startActivity(new Intent(getActivity(), TrimVideoActivity.class)
                    .putExtras(getActivity().getIntent().getExtras())
                    .putExtra("videoPath", filePath.getPath()));


        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        ContextWrapper ctx;
        // Logged only while the fragment is attached; the NullContext branch skips logging.
        if(isAdded()) {
            ctx = getActivity();
        } else {
            ctx = new NullContext();
        }

        LinkedHashMap<String, String> param = new LinkedHashMap<>();

        if(!(ctx instanceof NullContext)) {
            EventLoggers
                    .getEventLogger(ctx).logEvent("Video_From_Gallery_Action", param);
        }

    }


}
