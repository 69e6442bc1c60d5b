/*
 * Shows a picked image and fetches the list of filters from the server so the user can go on to
 * choose one. onCreateView starts both at once: Glide loads the file URI from the arguments into
 * the crop view, and a loader runs FetchFiltersLoader, whose successful result replaces the styles
 * list. The Next button only proceeds once that list is non-empty, handing it to the hosting
 * CropPhotoAndGalleryActivity; otherwise it shows a toast and starts the fetch again. A server id
 * set through setServerId is kept across state saves.
 */
package com.zenteno.artisto.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.smaper.artisto.R;
import com.zenteno.artisto.app.CropPhotoAndGalleryActivity;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.content.FetchFiltersLoader;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.widget.CropTransformerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ImageFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private View rootView;
    private CropTransformerView imageView;
    private Uri fileUri;
    /**
     * Shared between the loader callback, which fills it, and the Next click listener, which reads
     * it; it stays empty until a fetch succeeds.
     */
    private final List<Filter> styles = new ArrayList<>();
    private View progressView;
    /**
     * Saved in onSaveInstanceState; when the fragment is recreated from saved state without a
     * stored id, for instance because setServerId was never called, onCreate throws
     * IllegalArgumentException.
     */
    private String serverId;
    private Button nextButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance stores the URI under "file"; an instance created without arguments has null
        // getArguments() and fails here with NullPointerException.
        fileUri = getArguments().getParcelable("file");
        if (savedInstanceState != null) {
            serverId = savedInstanceState.getString("file_server_id");
            if (serverId == null) {
                throw new IllegalArgumentException("File id not found");
            }
        }
    }

    public static ImageFragment newInstance(Uri fileUri) {
        ImageFragment imageFragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("file", fileUri);
        imageFragment.setArguments(bundle);
        return imageFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_fragment, null, false);

        progressView = rootView.findViewById(R.id.progress);
        imageView = (CropTransformerView) rootView.findViewById(R.id.image);

        nextButton = (Button) rootView.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new StylesClickListener());

        // Both requests start on every view creation, so a recreated view loads the image and
        // fetches the styles again.
        loadImage();
        loadStyles();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("file_server_id", serverId);
    }

    private void loadImage() {
        // The application context ties the request to the application rather than this fragment;
        // the listener holds the fragment only weakly and reveals the image when it arrives.
        Glide
            .with(this.getContext().getApplicationContext())
            .load(fileUri)
                .listener(new ImageLoadListener(this))
                .into(imageView);
    }

    private void loadStyles() {
        // restartLoader drops any existing loader with this id and builds a new one through
        // onCreateLoader, so each call starts a fresh fetch instead of reusing the last result.
        getLoaderManager().restartLoader(Loaders.GET_STYLES_FROM_SERVER.getId(), null, this);
    }

    public CropTransformerView getCropView() {
        return imageView;
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // Returns the same loader whatever the id, since only one id is ever requested here.
        return new FetchFiltersLoader(getContext().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        //потому что типизация в лоадере отключается компилятором, и дженерики не помогают (
        handleStyles(loader, (CommandStatus) data);
    }

    public void handleStyles(Loader<CommandStatus<?>> loader, CommandStatus<?> status) {
        // The unchecked cast below is only valid for the styles loader, hence the id check;
        // results for other ids are ignored.
        if (loader.getId() == Loaders.GET_STYLES_FROM_SERVER.getId()) {
            CommandStatus<List<Filter>> castedStatus = (CommandStatus<List<Filter>>) status;
            // On a failed status the previous list is kept, so an earlier successful result
            // survives a failed retry.
            if (ArtistoCommand.statusOK(castedStatus)) {
                List<Filter> loadedStyles = castedStatus.getData();
                styles.clear();
                // Clearing first makes this a full replacement, so repeated fetches do not
                // duplicate filters.
                styles.addAll(loadedStyles);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private CropPhotoAndGalleryActivity getCropActivity() {
        // Throws ClassCastException if the hosting activity is not a CropPhotoAndGalleryActivity.
        return ((CropPhotoAndGalleryActivity) getActivity());
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public ImageFragment setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    private class StylesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (styles.isEmpty()) {
                Toast.makeText(ImageFragment.this.getContext().getApplicationContext(), "Styles not founded", Toast.LENGTH_SHORT).show();
                // Requests the list again so that a later tap can proceed.
                loadStyles();
            } else {
                Bundle args = new Bundle();
                args.putParcelable("file", ImageFragment.this.fileUri);
                // Passes the fragment's own list object; a later successful fetch clears and
                // refills that same object.
                getCropActivity().onFiltersSelected(styles);
            }
        }
    }

    /**
     * Static with a weak reference so that a pending Glide request does not keep a destroyed
     * fragment in memory.
     */
    private static class ImageLoadListener implements RequestListener<Uri, GlideDrawable> {

        private final WeakReference<ImageFragment> fragmentRef;

        private ImageLoadListener(ImageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean onException(Exception e, Uri uri, Target<GlideDrawable> target, boolean isFirstResource) {
            ImageFragment fragment = fragmentRef.get();
            // The fragment may already be detached when the failure arrives; getContext() is then
            // null and the toast is skipped.
            if (fragment != null && fragment.getContext() != null) {
                Toast.makeText(
                        fragment.getContext().getApplicationContext(),
                        R.string.error_image_loading_glide,
                        Toast.LENGTH_SHORT
                ).show();
            }
            // Returning false lets Glide continue with its own error handling for the target.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Uri uri, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            ImageFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Switches from the progress indicator to the image and the Next button.
                fragment.progressView.setVisibility(View.GONE);
                fragment.imageView.setVisibility(View.VISIBLE);
                fragment.nextButton.setVisibility(View.VISIBLE);
            }
            // Returning false lets Glide set the drawable on the image view as usual.
            return false;
        }
    }
}
