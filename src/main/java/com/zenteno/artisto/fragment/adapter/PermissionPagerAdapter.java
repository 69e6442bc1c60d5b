package com.zenteno.artisto.fragment.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenteno.artisto.content.entity.PermissionEntry;
import com.zenteno.artisto.fragment.PermissionFragment;

import java.util.List;

/**
 * One PermissionFragment page per entry. The list is the caller's own: after it removes an entry
 * and calls notifyDataSetChanged, every page is rebuilt, so the removed page goes away.
 */
public class PermissionPagerAdapter extends FragmentStatePagerAdapter {

    private final List<PermissionEntry> permissions;

    public PermissionPagerAdapter(FragmentManager fragmentManager, List<PermissionEntry> permissions) {
        super(fragmentManager);
        this.permissions = permissions;
    }

    @Override
    public Fragment getItem(int position) {
        final Bundle args = new Bundle();
        args.putParcelable("bundle_permission", permissions.get(position));
        final PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
