/*
 * Backs a RecyclerView list of filters. setFilters replaces the adapter's own list and redraws it.
 * onBindViewHolder loads each filter's image from its URL through Fresco and shows its title. Each
 * row's holder sends taps to the FilterClickListener given to the constructor, reporting the
 * Filter last bound to that row.
 */
package com.zenteno.artisto.fragment.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.smaper.artisto.R;
import com.zenteno.artisto.content.entity.Filter;

import java.util.ArrayList;
import java.util.List;

public class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {

    private final FilterClickListener listener;
    /**
     * Adapter-owned list: setFilters copies into it, so later changes to the caller's list do not
     * change the rows until setFilters is called again.
     */
    private final List<Filter> filters;

    public FiltersAdapter(FilterClickListener listener) {
        this.listener = listener;
        filters = new ArrayList<>();
    }

    /**
     * Clears and then copies, and returns this so calls can be chained. A null argument throws
     * from addAll after clear has already emptied the list.
     */
    public FiltersAdapter setFilters(List<Filter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
        notifyDataSetChanged();
        return this;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates one row per holder; the listener passed in is shared by every holder this
        // adapter creates.
        final View filterView = inflater.inflate(R.layout.filter_item_layout, null);
        return new FilterViewHolder(filterView, listener);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        final Filter filter = filters.get(position);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        Uri uri = Uri.parse(filter.getUrl());
        // Evicting the URI from both the memory and the disk cache before setImageURI makes Fresco
        // fetch the image again on every bind. A changed image at an unchanged URL therefore shows
        // instead of a cached copy.
        imagePipeline.evictFromMemoryCache(uri);
        imagePipeline.evictFromDiskCache(uri);
        holder.image.setImageURI(uri);
        holder.title.setText(filter.getTitle());
        // Stored so onClick can report this row's filter; when a recycled holder is bound again,
        // the new filter replaces it.
        holder.filter = filter;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public void onViewDetachedFromWindow(FilterViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final SimpleDraweeView image;
        private final FilterClickListener listener;
        private Filter filter;

        public FilterViewHolder(View itemView, FilterClickListener listener) {
            super(itemView);
            this.listener = listener;
            title = (TextView) itemView.findViewById(R.id.filter_title);
            image = (SimpleDraweeView) itemView.findViewById(R.id.filter_image);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // filter stays null until onBindViewHolder has run for this holder.
            listener.onFilterClicked(filter);
        }

    }

    public interface FilterClickListener {
        void onFilterClicked(Filter filter);
    }
}
