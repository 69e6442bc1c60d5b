package com.zenteno.artisto.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's list fragments: a plain support Fragment.
 */
public class BaseFragment extends Fragment {
}
