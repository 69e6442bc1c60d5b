/*
 * Backs a RecyclerView grid of media thumbnails built from a list of Uris and reports the tapped
 * item's Uri to a MediaSelectListener. setUris replaces the adapter's own copy of the list and
 * refreshes every item. Binding stores each item's Uri in its holder before Glide loads the
 * thumbnail, and the holder's click handler hands that Uri to the listener.
 */
package com.zenteno.artisto.fragment.filterlist;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.smaper.artisto.R;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    private final List<Uri> uris;
    private final MediaSelectListener listener;

    /**
     * The listener is required because every holder's click calls it directly.
     */
    public MediaAdapter(@NonNull MediaSelectListener listener) {
        this.listener = listener;
        uris = new ArrayList<Uri>();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    public MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.media_picker_item_layout, null);
        return new MediaViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        bindMediaViewHolder(holder, position);
    }

    public void bindMediaViewHolder(MediaViewHolder holder, int position) {
        Uri uri = uris.get(position);
        // The Uri is stored before the load so a click always reports the Uri this holder was last
        // bound to.
        holder.uri = uri;
        // The load skips Glide's memory cache, shows without a fade, and is center-cropped to the
        // thumbnail's frame.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .load(uri)
                .skipMemoryCache(true)
                .dontAnimate()
                .centerCrop()
                .into(holder.imageView);
    }

    /**
     * The items are copied, so later changes to the caller's list are not seen until this is
     * called again. It returns this so calls can be chained.
     */
    public MediaAdapter setUris(List<Uri> uris) {
        this.uris.clear();
        this.uris.addAll(uris);
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder implements ImageView.OnClickListener {

        ImageView imageView;
        MediaSelectListener listener;
        Uri uri;

        public MediaViewHolder(View itemView, MediaSelectListener listener) {
            super(itemView);
            this.listener = listener;
            imageView = (ImageView) itemView.findViewById(R.id.image);
            // The whole item view reacts to clicks, not only the image.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onMediaSelected(uri);
        }
    }

    public interface MediaSelectListener {
        void onMediaSelected(Uri uri);
    }
}
