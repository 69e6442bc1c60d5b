/*
 * Feeds a RecyclerView with the list that Actions.toList() returns, taken once when the adapter is
 * built. onCreateViewHolder inflates a TextView row and gives it the listener. onBindViewHolder
 * writes the name, the top drawable and the action into the holder, so a reused holder's tap
 * reports the action bound to it most recently.
 */
package com.zenteno.artisto.fragment.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smaper.artisto.R;

import java.util.List;

/**
 * The share bar: each of Actions in its order, as its logo over its name. A tap hands the action
 * to ActionClickListener.
 */
public class ShareActionsAdapter extends RecyclerView.Adapter<ShareActionsAdapter.ActionViewHolder> {

    /**
     * Read once at construction; getItemCount and onBindViewHolder both index into it, so its size
     * and order fix the rows.
     */
    private final List<Actions> actions = Actions.toList();
    private final ActionClickListener listener;

    public ShareActionsAdapter(ActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View actionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_action_item, parent, false);
        return new ActionViewHolder(actionView, listener);
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        final Actions action = actions.get(position);
        holder.name.setText(action.getName());
        // Only the top drawable slot gets a resource, so the logo sits above the text; 0 leaves
        // the other three sides empty.
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, action.getLogo(), 0, 0);
        // Set on every bind because holders are reused and onClick reads this field.
        holder.action = action;
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final ActionClickListener listener;
        private Actions action;

        public ActionViewHolder(View itemView, ActionClickListener listener) {
            super(itemView);
            this.listener = listener;
            // The root of the inflated layout must be a TextView, or this cast throws.
            name = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onActionClicked(action);
        }
    }

    public interface ActionClickListener {
        void onActionClicked(Actions action);
    }
}
