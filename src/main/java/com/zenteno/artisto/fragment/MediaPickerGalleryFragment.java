/*
 * Gallery grid inside the media picker. It checks storage permission before loading thumbnails and
 * shows each thumbnail with optional playback metadata. On a tap it opens the crop screen for the
 * chosen file and logs a done event with the current mode. The adapter's view holders receive the
 * fragment as their click listener, which is how taps reach onItemClick. The host activity is cast
 * to MediaPickerActivity for the mode and for cancel reporting on back, so it must be of that
 * type.
 */
package com.zenteno.artisto.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.MediaPickerActivity;
import com.zenteno.artisto.content.Permission;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.filemanager.GalleryBaseFragment;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ArtistoGalleryMediaFragment", logLevel = Level.D)
public class MediaPickerGalleryFragment extends GalleryMediaFragment {

    private static final Log log = Log.getLog(GalleryFoldersFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Analytics(
            name = "From_Gallery_Done",
            type = Analytics.Type.EVENT,
            params = {
                    @Analytics.Param2(name = "mode",
                            getter = "getMode")
            }
    )
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions open no crop screen, but the done event below is still logged for
        // them.
        if (position >= 0) {
            Thumbnail thumbnail = getAdapter().getItem(position);
            // The crop intent carries the picker's original type and extras, plus the thumbnail's
            // source path under extra_file.
            startActivity(createIntent().setAction("com.smaper.artisto.CROP")
                    .putExtra("extra_file", thumbnail.getSource().getPath()));
        }
        ContextWrapper context;
        // A detached fragment gets a NullContext instead of its activity, and the check below uses
        // this to skip logging.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mode", String.valueOf(getMode()));
        // the event is only logged while the fragment is attached to an activity
        if (!(context instanceof NullContext)) {
            EventLoggers.getEventLogger(context).logEvent("From_Gallery_Done_Event", params);
        }
    }

    private String getMode() {
        return ((MediaPickerActivity) getActivity()).getMediaMode();
    }

    /**
     * Copies the type and all extras from the intent that started the host activity and restricts
     * resolution to the app's own package, so the next screen sees the same picker request.
     */
    private Intent createIntent() {
        return new Intent().setType(getActivity().getIntent().getType())
                .putExtras(getActivity().getIntent().getExtras()).setPackage("com.smaper.artisto");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initLoaders() {
        // Without storage permission the loaders never start: a short toast is shown and the host
        // activity is closed.
        if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext())) {
            super.initLoaders();
        } else {
            Toast.makeText(getContext(), R.string.storage_permission_required, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    @NonNull
    protected GridAdapter onCreateAdapter() {
        return new GalleryMediaAdapter(getActivity());
    }

    /**
     * The arguments hold only the serialized gallery params, under GALLERY_SHOW_EXTRA_PARAMS, in a
     * bundle sized for that one entry.
     */
    public static GalleryMediaFragment newInstance(final GalleryBaseFragment.GalleryParams galleryParams) {
        final GalleryMediaFragment fragment = new MediaPickerGalleryFragment();
        final Bundle args = createArguments(galleryParams);
        fragment.setArguments(args);
        return fragment;
    }

    protected static Bundle createArguments(final GalleryBaseFragment.GalleryParams galleryParams) {
        final Bundle args = new Bundle(1);
        args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", galleryParams);
        return args;
    }

    @Override
    public void handleBackButton() {
        ((MediaPickerActivity) getActivity()).reportCancelEvents();
        super.handleBackButton();
    }

    private final class GalleryMediaAdapter extends GridAdapter {

        public GalleryMediaAdapter(final Context context) {
            super(context);
        }

        @Override
        @NonNull
        protected ThumbnailViewHolder onCreateViewHolderInternal(final ViewGroup parent) {
            // Every cell uses the layout from getFileLayoutId and has the fragment itself as its
            // item click listener.
            return new GalleryItemViewHolder(parent, MediaPickerGalleryFragment.this.getFileLayoutId(),
                    MediaPickerGalleryFragment.this);
        }

        @Override
        public void onBindViewHolder(final ThumbnailViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final Thumbnail thumbnail = getItem(position);
            // The video-type badge is hidden on every bind in this picker.
            holder.getVideoTypeArea().setVisibility(View.GONE);
            // Metadata is visible only when the thumbnail has playback data whose string form is
            // non-empty. Its text is that string form, or null when there is no data.
            holder.getMetadata().setVisibility((thumbnail.getPlaybackData() != null
                            && !TextUtils.isEmpty(thumbnail.getPlaybackData().toString()))
                            ? View.VISIBLE : View.GONE);
            holder.getMetadata().setText(thumbnail.getPlaybackData() == null ? null : thumbnail.getPlaybackData().toString());
        }
    }

    private static final class GalleryItemViewHolder extends ThumbnailViewHolder {
        public GalleryItemViewHolder(final ViewGroup parent, final @LayoutRes int layoutId,
                                     final AdapterView.OnItemClickListener clickListener) {
            super(parent, layoutId, clickListener);
        }
    }
}
