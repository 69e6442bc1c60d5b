/*
 * Backs a RecyclerView list of filters, where each row shows a Glide-loaded thumbnail and a title,
 * and reports the tapped row's Filter to a FilterSelectListener. setFilters replaces the adapter's
 * own copy of the list and refreshes every row. Binding stores the row's Filter in its holder, and
 * the holder's click handler later hands that Filter to the listener.
 */
package com.zenteno.artisto.fragment.filterlist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smaper.artisto.R;
import com.zenteno.artisto.content.entity.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private final List<Filter> filters;
    private final FilterSelectListener listener;

    public FilterAdapter(FilterSelectListener listener) {
        this.listener = listener;
        filters = new ArrayList<Filter>();
    }

    /**
     * The items are copied, so later changes to the caller's list do not reach the adapter until
     * setFilters is called again. It returns this so calls can be chained.
     */
    public FilterAdapter setFilters(List<Filter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
        notifyDataSetChanged();
        return this;
    }

    @Override
    public void onViewDetachedFromWindow(FilterViewHolder holder) {
        detachViewHolder(holder);
    }

    public void detachViewHolder(FilterViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFilterViewHolder(parent, viewType);
    }

    public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item_layout, null);
        return new FilterViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        bindFilterViewHolder(holder, position);
    }

    public void bindFilterViewHolder(FilterViewHolder holder, int position) {
        Filter filter = filters.get(position);

        // Cancels any load still pending from the holder's previous position, so a recycled row
        // does not end up showing an earlier filter's image.
        Glide.clear(holder.imageView);

        // Thumbnails skip Glide's memory cache, and dontAnimate shows each one without a fade.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .load(filter.getUrl())
                .centerCrop()
                .dontAnimate()
                .skipMemoryCache(true)
                .into(holder.imageView);
        holder.titleView.setText(filter.getTitle());
        // Keeps the holder's click target in step with the position it was just bound to.
        holder.filter = filter;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder implements ImageView.OnClickListener {

        private final TextView titleView;
        private final ImageView imageView;
        private final FilterSelectListener listener;
        private Filter filter;

        public FilterViewHolder(View itemView, FilterSelectListener listener) {
            super(itemView);
            this.listener = listener;
            titleView = (TextView) itemView.findViewById(R.id.filter_title);
            imageView = (ImageView) itemView.findViewById(R.id.filter_image);
            // The whole row is clickable, not only the image.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onFilterSelected(filter);
        }
    }

    public interface FilterSelectListener {
        void onFilterSelected(Filter filter);
    }
}
