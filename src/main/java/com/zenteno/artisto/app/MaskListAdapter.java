/*
 * Shows masks in a RecyclerView, each item with a preview image and a progress indicator. setMasks
 * replaces the backing list and, when the new list is non-empty, puts a placeholder stub first, so
 * adapter positions are one ahead of the caller's list. Binding enables an item and hides its
 * progress only when the mask has an unzipped archive path. A click goes from the holder straight
 * to the shared listener with the mask it last bound.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.smaper.artisto.R;
import com.zenteno.artisto.content.entity.MaskStream;
import com.zenteno.artisto.content.entity.MaskStream.Mask;
import com.zenteno.artisto.fragment.adapter.MediaPickerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaskListAdapter extends RecyclerView.Adapter<MaskListAdapter.MaskViewHolder> {

    private final List<Mask> masks;
    private final MediaPickerAdapter.Listener<Mask> listener;
    private final Context context;

    public MaskListAdapter(MediaPickerAdapter.Listener<Mask> listener, Context context) {
        this.listener = listener;
        // Only the application context is kept, so the adapter does not hold an activity alive; it
        // is used only to build the stub mask.
        this.context = context.getApplicationContext();
        this.masks = new ArrayList<>();
    }

    public MaskViewHolder createMaskViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so this call applies no layout params from the item root.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.mask_item_layout, null);
        return new MaskViewHolder(inflate, listener);
    }

    /**
     * Read-only view of the list as shown, including the leading stub when present.
     */
    List<Mask> getMasks() {
        return Collections.unmodifiableList(masks);
    }

    public void setMasks(List<Mask> masks) {
        this.masks.clear();
        this.masks.addAll(masks);
        // Tests the argument, not the copy: three masks give four items, and an empty input leaves
        // zero items with no stub.
        if (!masks.isEmpty()) {
            this.masks.add(0, MaskStream.createStubMask(context, R.drawable.media_placeholder_rounded));
        }
        notifyDataSetChanged();
    }

    public void bindMask(MaskViewHolder holder, int position) {
        Mask m = masks.get(position);
        holder.previewImage.setImageURI(Uri.parse(m.getPreviewUrl()));
        holder.progressView.setVisibility(m.getUzippedArchivePath() == null ? View.VISIBLE : View.GONE);

        holder.mask = m;
        holder.listener = listener;
        // A mask with no unzipped archive path is still shown, but disabled and with its progress
        // visible.
        final boolean enabled = m.getUzippedArchivePath() != null;
        holder.itemView.setEnabled(enabled);
    }

    @Override
    public int getItemCount() {
        return masks.size();
    }

    @Override
    public void onBindViewHolder(MaskViewHolder holder, int position) {
        bindMask(holder, position);

    }

    @Override
    public MaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMaskViewHolder(parent, viewType);
    }

    /**
     * Holds the mask bound last; the listener is set at construction and again on every bind.
     */
    static class MaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final SimpleDraweeView previewImage;
        private final View progressView;
        private Mask mask;
        private MediaPickerAdapter.Listener<Mask> listener;

        public MaskViewHolder(View itemView, MediaPickerAdapter.Listener<Mask> listener) {
            super(itemView);

            progressView = itemView.findViewById(R.id.progress);
            previewImage = (SimpleDraweeView) itemView.findViewById(R.id.mask_preview_image);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onSelect(mask);
        }
    }

}
