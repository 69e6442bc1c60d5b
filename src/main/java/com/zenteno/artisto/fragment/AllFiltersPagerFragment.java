/*
 * Shows a list of filters as swipeable pages: onCreate copies the list from the fragment
 * arguments, or failing that from the host activity's intent, and onCreateView hands it to a
 * StylesPagerAdapter on a ViewPager.
 */
package com.zenteno.artisto.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.filterlist.StylesPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AllFiltersPagerFragment extends Fragment {

    /**
     * Final and refilled in onCreate, so a recreated fragment replaces its contents instead of
     * appending.
     */
    private final List<Filter> filters = new ArrayList<>();

    private StylesPagerAdapter pagerAdapter;
    private ViewPager stylesViewPager;

    private View rootView;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set; the intent extra under the same key is only a fallback when the
        // argument list is missing.
        final Bundle arguments = getArguments();
        List<Filter> filters = arguments.getParcelableArrayList("cached_styles");
        if (filters == null) {
            final Intent i = getActivity().getIntent();
            filters = i.getParcelableArrayListExtra("cached_styles");
            if (filters == null) {
                // Thrown when neither source has the list, so the fragment cannot start without
                // filters.
                throw  new IllegalArgumentException("cannot create viewpager without params");
            }
        }
        this.filters.clear();
        this.filters.addAll(filters);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.styles_fragment, null);

        stylesViewPager = (ViewPager) rootView.findViewById(R.id.styles_view_pager);
        pagerAdapter = new StylesPagerAdapter(getChildFragmentManager());
        // A limit one above the page count keeps every page alive while swiping, for example 5
        // filters give a limit of 6.
        stylesViewPager.setOffscreenPageLimit(filters.size() + 1);
        stylesViewPager.setAdapter(pagerAdapter);

        pagerAdapter.setFilters(filters);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
