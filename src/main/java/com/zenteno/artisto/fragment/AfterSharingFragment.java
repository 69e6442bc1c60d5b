/*
 * Runs the screen shown after sharing by walking a tree of ActionNode objects taken from the
 * hosting AfterSharingActivity. The field actions holds the current node, and every text, button
 * visibility and analytics map is read from it, so onCreate must set it before onCreateView runs.
 * Each of the three buttons either moves actions to a child node and redraws the texts, or, when
 * that child is absent, runs the node's handler against the activity. A view event is logged when
 * the view is built, and an action event follows each click, both only while the fragment is
 * added.
 */
package com.zenteno.artisto.fragment;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.AfterSharingActivity;
import com.zenteno.artisto.content.AfterSharingActions;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;

public class AfterSharingFragment extends HotStreamFragment {

    private TextView leftButton;
    private TextView centerButton;
    private TextView rightButton;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Current position in the action tree; it starts at the root node and is replaced on each
     * click that leads to a child node.
     */
    @NonNull
    private AfterSharingActions.ActionNode actions;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AfterSharingActivity or this cast throws ClassCastException; getNode
        // supplies the starting node of the tree.
        actions = ((AfterSharingActivity) getActivity()).getAfterSharingActions().getNode();
    }

    @Analytics(name = "AfterShare_Screen", type = Analytics.Type.VIEW, paramsGetter = "getAnalyticParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
        leftButton = (TextView) rootView.findViewById(R.id.left_btn);
        centerButton = (TextView) rootView.findViewById(R.id.center_btn);
        rightButton = (TextView) rootView.findViewById(R.id.right_btn);
        leftButton.setOnClickListener(new LeftButtonListener());
        centerButton.setOnClickListener(new CenterButtonListener());
        rightButton.setOnClickListener(new RightButtonListener());
        titleView = (TextView) rootView.findViewById(R.id.after_sharing_title);
        subtitleView = (TextView) rootView.findViewById(R.id.after_sharing_subtitle);
        // Texts and visibility are filled from the starting node before the view is returned, so
        // the first frame already matches it.
        updateTexts();
        ContextWrapper context;
        // When the fragment is not added, a NullContext is chosen and the instanceof check below
        // skips logging, so the event logger only ever gets a real activity.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        // The node's map is copied into a LinkedHashMap, which keeps its key order for the logged
        // event.
        final Map<String, String> params = new LinkedHashMap<>();
        params.putAll(getAnalyticParams());
        if (!(context instanceof NullContext)) {
            EventLoggers.getEventLogger(context).logEvent("AfterShare_Screen_View", params);
        }
        return rootView;
    }

    @Override
    protected ViewGroup inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the layout is returned unattached and the caller places it in
        // the container.
        return (ViewGroup) inflater.inflate(R.layout.after_sharing_fragment, container, false);
    }

    Map<String, String> getAnalyticParams() {
        return actions.trackingParams().mainMap();
    }

    /**
     * Each node carries its own string resources, so this runs again after every move to a child
     * node.
     */
    private void updateTexts() {
        leftButton.setText(actions.declineTextRes());
        centerButton.setText(actions.acceptTextRes());
        rightButton.setText(actions.cancelTextRes());
        titleView.setText(actions.titleRes());
        subtitleView.setText(actions.messageRes());
        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        // Buttons map to children as left to leftNode or primaryHandler, center to rightNode or
        // secondaryHandler, and right to neutralNode or tertiaryHandler. A button is GONE unless
        // one of its two exists, and GONE views get no clicks, so a listener only runs when one of
        // them is set.
        leftButton.setVisibility(actions.leftNode() != null || actions.primaryHandler() != null ? View.VISIBLE : View.GONE);
        centerButton.setVisibility(actions.rightNode() != null || actions.secondaryHandler() != null ? View.VISIBLE : View.GONE);
        rightButton.setVisibility(actions.neutralNode() != null || actions.tertiaryHandler() != null ? View.VISIBLE : View.GONE);
    }


    private class RightButtonListener implements View.OnClickListener {

        @Analytics(name = "AfterShare_Screen", type = Analytics.Type.ACTION, paramsGetter = "getRightBtnStat")
        @Override
        public void onClick(View v) {
            // The stats are read before actions moves on, so they come from the node clicked.
            final Map<String, String> params = new LinkedHashMap<>();
            params.putAll(getRightBtnStat());
            // With no child node the tertiary handler acts on the activity and the screen stays on
            // this node; otherwise the screen moves one level down the tree.
            final AfterSharingActions.ActionNode node = actions.neutralNode();
            if (node == null) {
                actions.tertiaryHandler().perform(getActivity());
            } else {
                // From here on, later clicks, stats getters and visibility checks all read the new
                // node.
                actions = node;
                updateTexts();
            }
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("AfterShare_Screen_Action", params);
            }
        }

    }

    private class CenterButtonListener implements View.OnClickListener {

        @Analytics(name = "AfterShare_Screen", type = Analytics.Type.ACTION, paramsGetter = "getCenterBtnStat")
        @Override
        public void onClick(View v) {
            final Map<String, String> params = new LinkedHashMap<>();
            params.putAll(getCenterBtnStat());
            // The center button follows rightNode, not a center-named child, paired with
            // secondaryHandler.
            final AfterSharingActions.ActionNode node = actions.rightNode();
            if(node == null) {
                actions.secondaryHandler().perform(getActivity());
            } else {
                actions = node;
                updateTexts();
            }
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("AfterShare_Screen_Action", params);
            }
        }

    }

    private class LeftButtonListener implements View.OnClickListener {

        @Analytics(name = "AfterShare_Screen", type = Analytics.Type.ACTION, paramsGetter = "getLeftBtnStat")
        @Override
        public void onClick(View v) {
            final Map<String, String> params = new LinkedHashMap<>();
            params.putAll(getLeftBtnStat());
            // The left button follows leftNode and, when that is null, runs primaryHandler.
            final AfterSharingActions.ActionNode node = actions.leftNode();
            if(node == null) {
                actions.primaryHandler().perform(getActivity());
            } else {
                actions = node;
                updateTexts();
            }
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("AfterShare_Screen_Action", params);
            }
        }

    }

    /**
     * Each button's stats come from a different map of the current node: left uses altMap, center
     * selectedMap, right unselectedMap.
     */
    Map<String, String> getLeftBtnStat() {
        return actions.trackingParams().altMap();
    }

    Map<String, String> getCenterBtnStat() {
        return actions.trackingParams().selectedMap();
    }

    Map<String, String> getRightBtnStat() {
        return actions.trackingParams().unselectedMap();
    }

}
