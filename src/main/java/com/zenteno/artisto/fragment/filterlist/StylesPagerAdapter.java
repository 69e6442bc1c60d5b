/*
 * Feeds a ViewPager with one StyleFragment per filter and rebuilds every page whenever the filter
 * list is replaced. setFilters bumps a generation counter that getItemId mixes into each id, so
 * the pager never reuses a fragment cached for an earlier list.
 */
package com.zenteno.artisto.fragment.filterlist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.StyleFragment;

import java.util.ArrayList;
import java.util.List;

public class StylesPagerAdapter extends FragmentPagerAdapter {

    private final List<Filter> filters = new ArrayList<>();

    private int generation;

    public StylesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return StyleFragment.newInstance(filters.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The generation goes in the high 32 bits and the position in the low 32 bits. For
        // example, generation 2 and position 5 give (2 << 32) | 5 = 8589934597, which is a
        // different id from position 5 under generation 1.
        return ((long) generation << 32) | position;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes notifyDataSetChanged remove all current
        // pages, so each one is rebuilt from the new list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    public void setFilters(List<Filter> items) {
        this.filters.clear();
        filters.addAll(items);
        // The counter changes before the refresh so the rebuilt pages get new ids and new
        // fragments.
        generation++;
        notifyDataSetChanged();
    }
}
