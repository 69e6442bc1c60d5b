/*
 * Serves as the base for fragments that show one file, which they get from their arguments under
 * "bundle_file". A subclass factory must go through newInstance so onCreate can read that file,
 * and the host activity must implement FragmentHost, which onAttach enforces. The retry button
 * asks the host to load again and swaps itself for the progress view.
 */
package com.zenteno.artisto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.FragmentHost;
import com.zenteno.artisto.cmd.MoveFileCommand;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractMediaFragment")
public abstract class MediaFileFragment extends AbstractShareMediaFragment {

    private static final Log log = Log.getLog(MediaFileFragment.class);

    @NonNull
    private MoveFileCommand.FileAndUri file;
    protected View progressView;
    protected Button retryButton;
    private View rootView3;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so later casts of the activity to FragmentHost cannot fail.
        if(!(context instanceof FragmentHost)) {
            throw new IllegalStateException("Activity must be impl host interface");
        }
    }

    /**
     * Returns the same instance it was given, typed as the subclass, so a subclass factory can
     * write return newInstance(pair, new SomeFragment()).
     */
    protected static <T extends MediaFileFragment> T newInstance(MoveFileCommand.FileAndUri pair, T frag) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_file", pair);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = getArguments().getParcelable("bundle_file");
        // A fragment built without the "bundle_file" argument stops here with
        // IllegalArgumentException instead of running without a file.
        if(file == null) {
            throw new IllegalArgumentException("cannot start frag without file id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView3 = super.onCreateView(inflater, container, savedInstanceState);
        progressView = rootView3.findViewById(R.id.progress);
        retryButton = (Button) rootView3.findViewById(R.id.retry_image_loading_btn);
        retryButton.setOnClickListener(new RetryClickListener());
        setupHeader();
        return rootView3;
    }

    private void setupHeader() {

    }

    public FragmentHost setupRecycler() {
        // Despite its name, it only returns the host activity as a FragmentHost; the cast holds
        // because onAttach checked it.
        return (FragmentHost) getActivity();
    }

    @NonNull
    @Override
    public MoveFileCommand.FileAndUri getFileAndUri() {
        return file;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setupRecycler().retryLoading();
            // The progress view is shown and the retry button hidden at once, so a second tap
            // cannot queue another reload while this one runs.
            progressView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        }

    }

}
