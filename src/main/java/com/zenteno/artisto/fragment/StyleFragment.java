/*
 * Shows one style's preview image and, when tapped, tries to apply that style through an
 * apply-filter loader. newInstance stores the Filter in the arguments under "style_uri", and
 * onCreate reads it back from there. onCreateView starts a Glide load whose listener hides the
 * progress view and shows the image once it arrives. The click handler starts the loader only when
 * it has an uploaded file id. It passes the file id and the filter's server id in a bundle that
 * onCreateLoader reads, and onLoadResult then either asks the host activity to open the result or
 * shows an error toast.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.smaper.artisto.R;
import com.zenteno.artisto.app.ProcessingStarter;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.net.BaseApplyFilterCommand;
import com.zenteno.artisto.cmd.net.NetworkCommandBase;
import com.zenteno.artisto.content.ApplyFilterLoader;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.entity.Filter;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class StyleFragment extends Fragment implements LoaderManager.LoaderCallbacks<CommandStatus<?>> {
    private Filter filter;
    private ImageView imageView;
    private View progressView;
    private View rootView;
    /**
     * The filter goes into the arguments so it comes back when the system re-creates the fragment;
     * the "style_uri" key must match the one read in onCreate.
     */
    public static StyleFragment newInstance(Filter filter) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("style_uri", filter);
        StyleFragment fragment = new StyleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getParcelable("style_uri");
        if (filter == null) {
            // Without a filter the fragment has nothing to show or apply, so creation stops here
            // instead of failing later in onCreateView.
            throw new IllegalArgumentException("cannot create fragment without style uri");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.single_style_fragment, null);
        imageView = (ImageView) rootView.findViewById(R.id.style_image);
        progressView = rootView.findViewById(R.id.progress);
        imageView.setOnClickListener(new StyleClickListener());
        // The application context ties the request to the application's lifecycle rather than to
        // this fragment's, which is why the listener holds the fragment only weakly.
        Glide.with(getContext().getApplicationContext())
                .load(filter.getUrl())
                .listener(new ThumbnailRequestListener(this))
                .into(imageView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // These keys must match the ones StyleClickListener writes into the bundle passed to
        // restartLoader.
        String filterId = args.getString("bundle_filter_id");
        String uploadedFile = args.getString("bundle_uploade_file");
        return new ApplyFilterLoader(
                getContext().getApplicationContext(),
                new BaseApplyFilterCommand.Params(uploadedFile, filterId, false),
                "photo.jpg",
                new File("")
        );
    }

    @Override
    public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        onLoadResult(loader, data);
    }

    public void onLoadResult(Loader<CommandStatus<?>> loader, CommandStatus<?> mResult) {
        // Results from loaders with other ids are ignored, because both branches check for the
        // APPLY_FILTER id. On success, the cast needs the host activity to implement
        // ProcessingStarter, or it throws ClassCastException.
        if (loader.getId() == Loaders.APPLY_FILTER.getId() && ArtistoCommand.statusOK(mResult)) {
            NetworkCommandBase.Result result = (NetworkCommandBase.Result) mResult.getData();
            ((ProcessingStarter) getActivity()).openResult();
        } else if (loader.getId() == Loaders.APPLY_FILTER.getId() && !ArtistoCommand.statusOK(mResult)) {
            Toast.makeText(getContext().getApplicationContext(), R.string.cannot_load_styles, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * The class is static and holds a weak reference, so a pending image request does not keep a
     * destroyed fragment reachable.
     */
    private static class ThumbnailRequestListener implements RequestListener<String, GlideDrawable> {

        private final WeakReference<StyleFragment> fragmentRef;

        private ThumbnailRequestListener(StyleFragment styleFragment) {
            fragmentRef = new WeakReference<StyleFragment>(styleFragment);
        }

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            StyleFragment f = fragmentRef.get();
            // The fragment may already be gone or detached when the load fails, leaving no context
            // for the toast.
            if (f != null && f.getContext() != null) {
                Toast.makeText(f.getContext().getApplicationContext(), "Filter dowloading failed", Toast.LENGTH_SHORT).show();
            }
            // Returning false lets Glide go on with its own handling of the failure.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            StyleFragment f = fragmentRef.get();
            if (f != null) {
                f.progressView.setVisibility(View.GONE);
                f.imageView.setVisibility(View.VISIBLE);
            }
            // Returning false lets Glide still put the drawable into the ImageView after the views
            // are toggled.
            return false;
        }
    }

    /**
     * The class is non-static because the handler needs the enclosing fragment's context, filter
     * and loader manager.
     */
    public class StyleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // No uploaded file id is available, so applying the style always reports a failure
            String fileId = null;
            if (fileId == null) {
                Toast.makeText(getContext().getApplicationContext(), "Cannot apply current style, \n Photo doesn't upload, please retry later", Toast.LENGTH_SHORT).show();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_uploade_file", fileId);
                bundle.putString("bundle_filter_id", filter.getServerId());
                // restartLoader drops any earlier apply-filter load, so each tap starts a fresh
                // request with these arguments.
                getLoaderManager().restartLoader(Loaders.APPLY_FILTER.getId(), bundle, StyleFragment.this);
            }

        }
    }
}
