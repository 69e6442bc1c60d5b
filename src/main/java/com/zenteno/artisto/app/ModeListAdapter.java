/*
 * Shows one clickable label for each Mode constant, in declaration order, and keeps which mode is
 * selected. A row's position and its mode's index are the same throughout: binding reads
 * Mode.values()[position], and a click sets the selection from the holder's adapter position. The
 * click then rebinds every row so that only that label shows as selected, and passes the position
 * to the listener as both its position and its id.
 */
package com.zenteno.artisto.app;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.smaper.artisto.R;

/**
 * The capture modes as a row of labels, the selected one shown selected; PHOTO at first. A click
 * selects the mode and tells the listener (onItemClick without a parent view).
 */
public class ModeListAdapter extends RecyclerView.Adapter<ModeListAdapter.ModeViewHolder> {

    private final AdapterView.OnItemClickListener listener;
    private Mode selectedMode = Mode.PHOTO;

    public ModeListAdapter(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public Mode getSelectedMode() {
        return selectedMode;
    }

    @Override
    public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ModeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mode_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ModeViewHolder holder, int position) {
        Mode mode = Mode.values()[position];
        holder.label.setText(mode.getLabel());
        holder.label.setSelected(mode == selectedMode);
    }

    @Override
    public int getItemCount() {
        return Mode.values().length;
    }

    class ModeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView label;

        ModeViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // The holder has no adapter position when its row is not currently bound to the data,
            // so the click is ignored and the selection stays unchanged.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedMode = Mode.values()[position];
            // Every row is rebound, so the label that was selected before loses its selected
            // state.
            notifyDataSetChanged();
            // The parent argument is null, so a listener must use only the view, the position and
            // the id.
            listener.onItemClick(null, v, position, position);
        }
    }
}
