/*
 * Pages through the permission entries passed in the host activity's intent under
 * "bundle_permissions", one page per entry. The list is copied in onCreate and handed to a
 * PermissionPagerAdapter in onCreateView. Each permission action, or a call to
 * dismissCurrentPermission, removes the entry on the current page, refreshes the adapter and
 * finishes the activity once no entries remain.
 */
package com.zenteno.artisto.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smaper.artisto.R;
import com.zenteno.artisto.DialogClickListener;
import com.zenteno.artisto.content.entity.PermissionEntry;
import com.zenteno.artisto.fragment.adapter.PermissionPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PermissionsPagerFragment extends ShareIntentFragment implements DialogClickListener {

    /**
     * Holds at least one entry after onCreate and shrinks by one per handled page.
     */
    @NonNull
    private List<PermissionEntry> permissions;

    private PermissionPagerAdapter adapter;
    private ViewPager pager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent, a missing extra or an empty list all end in IllegalArgumentException,
        // so the pager never starts empty.
        if(getActivity().getIntent() != null) {
            final ArrayList<PermissionEntry> list = getActivity().getIntent().getParcelableArrayListExtra(
                    "bundle_permissions");
            if(list != null) {
                permissions = copyPermissions(list);
                return;
            }
        }
        throw new IllegalArgumentException("required permissions not found");
    }

    private static List<PermissionEntry> copyPermissions(List<PermissionEntry> permissions) {
        if(permissions.isEmpty()) {
            throw new IllegalArgumentException("required permissions not found");
        }
        // Works on its own ArrayList, so removals later on do not change the list stored in the
        // intent extra.
        return new ArrayList<>(permissions);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.permissions_pager_fragment, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.permissions_pager);
        adapter = new PermissionPagerAdapter(getChildFragmentManager(), permissions);
        pager.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onPermissionAction(View view) {
        if(permissions.isEmpty()) {
            getActivity().finish();
        } else {
            // The entry is chosen by the pager's current page index; with three entries and page 1
            // showing, entry 1 is removed and two pages remain.
            final PermissionEntry removed = permissions.get(pager.getCurrentItem());
            permissions.remove(removed);
            // Removal alone does not redraw the pager, so the adapter must be told the data
            // changed.
            adapter.notifyDataSetChanged();
            // Removing the last entry finishes the activity at once rather than leaving an empty
            // pager.
            if(permissions.isEmpty()) {
                getActivity().finish();
            }
        }
    }

    /**
     * Takes the same steps as onPermissionAction but needs no view, so other code can drop the
     * current page.
     */
    public void dismissCurrentPermission() {
        if(permissions.isEmpty()) {
            getActivity().finish();
        } else {
            final PermissionEntry removed = permissions.get(pager.getCurrentItem());
            permissions.remove(removed);
            adapter.notifyDataSetChanged();
            if(permissions.isEmpty()) {
                getActivity().finish();
            }
        }
    }

}
