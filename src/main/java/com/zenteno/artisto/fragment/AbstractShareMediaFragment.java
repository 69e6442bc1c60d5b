/*
 * Builds a sharing screen for the host activity's media file: it inflates the share layout, wires
 * three share buttons, a new-capture button and a horizontal share bar, and sends the file to
 * other apps as a FileProvider content uri in an ACTION_SEND intent. Subclasses supply the mime
 * type and the label of the new-capture button. The host activity must implement
 * FileAndUriProvider, which supplies the file and the filter title, and its intent carries the
 * current Filter. Each share button starts an activity for result under its own request code, then
 * logs a button-specific event and a shared "Share_Action" event. When the result comes back, the
 * codes are turned into names and logged as "Share_Done_Event".
 */
package com.zenteno.artisto.fragment;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.app.BaseProcessingAndShareActivity;
import com.zenteno.artisto.app.CameraSurfaceActivity;
import com.zenteno.artisto.app.FileAndUriProvider;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.adapter.Actions;
import com.zenteno.artisto.fragment.adapter.ShareActionsAdapter;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;

public abstract class AbstractShareMediaFragment extends Fragment {

    /**
     * Request codes for the three share buttons; they must stay distinct, since ShareRequestMapper
     * turns them back into names for the result event.
     */
    private static final int FACEBOOK_REQUEST_CODE = 201;
    private static final int OTHER_SHARING_REQUEST_CODE = 200;
    private static final int INSTAGRAM_SHARING_REQUEST_CODE = 199;

    private ViewGroup sharingContainer;
    private Button defaultShareButton;
    private Button facebookButton;
    private Button instagramButton;
    private Button takeNewPhotoButton;

    private View rootView;

    /**
     * Turns a request code into the "request" attribute name, for example 201 gives "Facebook";
     * any code other than the three constants gives "UNKNOWN".
     */
    static class ShareRequestMapper {

        public ShareRequestMapper() {
        }

        public String mapRequestCode(Integer requestCode) {
            switch (requestCode) {
                case OTHER_SHARING_REQUEST_CODE:
                    return "Other";
                case FACEBOOK_REQUEST_CODE:
                    return "Facebook";
                case INSTAGRAM_SHARING_REQUEST_CODE:
                    return "Instagram";
            }
            return "UNKNOWN";
        }

        /**
         * Always false, so the request mapper never suppresses the result event.
         */
        public boolean shouldSkipTracking() {
            return false;
        }
    }

    /**
     * Turns a result code into the "result" attribute, for example RESULT_OK (-1) gives "OK" and
     * RESULT_CANCELED (0) gives "CANCELLED"; any other value, such as a custom code returned by
     * the target app, gives "UNKNOWN".
     */
    static class ShareResultMapper {

        public ShareResultMapper() {
        }

        public String mapResultCode(Integer resultCode) {
            switch (resultCode) {
                case Activity.RESULT_OK: return "OK";
                case Activity.RESULT_CANCELED: return "CANCELLED";
            }
            return "UNKNOWN";
        }

        public boolean shouldSkipTracking() {
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here; the fragment manager adds the
        // returned view to the container.
        rootView = inflater.inflate(R.layout.sharing_media_fragment, null);

        takeNewPhotoButton = (Button) rootView.findViewById(R.id.take_new_photo);

        sharingContainer = (ViewGroup) rootView.findViewById(R.id.sharing_container);
        defaultShareButton = (Button) rootView.findViewById(R.id.default_share_btn);
        // The Facebook and Instagram buttons are looked up inside sharingContainer, so the layout
        // must nest them under it; a missing id leaves the field null and bindClickListeners then
        // fails.
        facebookButton = (Button) sharingContainer.findViewById(R.id.share_to_fb_btn);
        instagramButton = (Button) sharingContainer.findViewById(R.id.share_to_instagram_btn);

        takeNewPhotoButton.setText(getShareLabelRes());

        RecyclerView shareBar = (RecyclerView) rootView.findViewById(R.id.share_bar);
        shareBar.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Taps on the bar's items go to ShareBarListener, which hands off to each action's own
        // delegate instead of the buttons' intent flow.
        shareBar.setAdapter(new ShareActionsAdapter(new ShareBarListener()));

        // Must run after every button field above is assigned.
        bindClickListeners();

        return rootView;
    }

    /**
     * Used both as the type of the ACTION_SEND intent and as the type handed to share-bar
     * delegates.
     */
    protected abstract String getShareMimeType();

    protected abstract @StringRes int getShareLabelRes();

    /**
     * Casts the host, so an activity that does not implement FileAndUriProvider throws
     * ClassCastException; the host may return null, which createShareIntent checks.
     */
    public MoveFileCommand.FileAndUri getFileAndUri() {
        return ((FileAndUriProvider)getActivity()).getFileAndUri();
    }

    private void bindClickListeners() {
        takeNewPhotoButton.setOnClickListener(new TakeNewPhotoListener());
        defaultShareButton.setOnClickListener(new ShareOtherListener());
        instagramButton.setOnClickListener(new InstagramShareListener());
        facebookButton.setOnClickListener(new FacebookShareListener());
    }

    /**
     * The filter applied to the media, handed on by the filters screen. The share bar copies its
     * tag.
     */
    public Filter getFilter() {
        return getActivity().getIntent().getParcelableExtra("bundle_current_filter");
    }

    /**
     * The host's file with the content uri that other apps are given: a file:// uri can't leave
     * the app on API 24+.
     */
    private MoveFileCommand.FileAndUri getSharedFileAndUri() {
        // Needs a non-null FileAndUri from the host; createShareIntent checks this before calling
        // in, but the share bar path calls in directly.
        final File file = getFileAndUri().getFile();
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths configured for this authority, so the authority string must match the provider
        // declaration.
        return new MoveFileCommand.FileAndUri(file,
                FileProvider.getUriForFile(getContext(), "com.smaper.artisto.fileprovider", file));
    }

    /**
     * Throws IllegalStateException when the host has no file; the button listeners call this
     * outside their try blocks, so the exception leaves onClick.
     */
    private Intent createShareIntent() {
        final MoveFileCommand.FileAndUri fileAndUri = getFileAndUri();
        if (fileAndUri == null) {
            throw new IllegalStateException("Unable started intent  - file is null");
        }
        // A content uri with a read grant.
        return new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, getSharedFileAndUri().getUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setType(getShareMimeType());
    }

    private class ShareOtherListener implements View.OnClickListener {

        public void onClick(View v) {

            // The chooser lets the user pick any app that accepts this mime type; the read grant
            // on the inner intent travels with it.
            final Intent intent = Intent.createChooser(createShareIntent(),
                    getString(R.string.select_app_intent_chooser));

            // A failed start shows a toast only; the analytics below still run either way.
            try {
                startActivityForResult(intent, OTHER_SHARING_REQUEST_CODE);
            }
            catch (Exception ex) {
                Toast.makeText(getContext(), "Can not be shared", Toast.LENGTH_SHORT).show();
            }

            // Analytics go out only while the fragment is added. A NullContext here only marks
            // that the event is skipped.
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("filter_title", String.valueOf(getFilterTitle()));
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("Share_Other_Action", attributes);
            }

            // A second, generic event counted for every share button, separate from the
            // button-specific one above.
            ContextWrapper shareContext;
            if (isAdded()) {
                shareContext = getActivity();
            } else {
                shareContext = new NullContext();
            }
            Map<String, String> shareAttributes = new LinkedHashMap<>();
            shareAttributes.put("filter_title", String.valueOf(getFilterTitle()));
            if (!(shareContext instanceof NullContext)) {
                EventLoggers.getEventLogger(shareContext).logEvent("Share_Action", shareAttributes);
            }
        }
    }

    private class FacebookShareListener implements View.OnClickListener {
        public void onClick(View v) {
            // setPackage restricts the intent to the Facebook app, so resolveActivity returns null
            // when that app is not installed or cannot take this type, and only a toast is shown.
            final Intent intent = createShareIntent().setPackage("com.facebook.katana");
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                Toast.makeText(getContext(), getString(R.string.fb_missing), Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    startActivityForResult(intent, FACEBOOK_REQUEST_CODE);
                }
                catch (Exception ex) {
                    Toast.makeText(getContext(), "Can not be shared", Toast.LENGTH_SHORT).show();
                }
            }

            // Both events are logged even when the app was missing and nothing was started.
            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("filter_title", String.valueOf(getFilterTitle()));
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("Share_FB_Action", attributes);
            }

            ContextWrapper shareContext;
            if (isAdded()) {
                shareContext = getActivity();
            } else {
                shareContext = new NullContext();
            }
            Map<String, String> shareAttributes = new LinkedHashMap<>();
            shareAttributes.put("filter_title", String.valueOf(getFilterTitle()));
            if (!(shareContext instanceof NullContext)) {
                EventLoggers.getEventLogger(shareContext).logEvent("Share_Action", shareAttributes);
            }
        }
    }

    private class InstagramShareListener implements View.OnClickListener {
        public void onClick(View v) {
            // Same flow as the Facebook button, restricted to the Instagram package with its own
            // missing-app message and request code.
            final Intent intent = createShareIntent().setPackage("com.instagram.android");
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                Toast.makeText(getContext(), getString(R.string.instagram_missing), Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    startActivityForResult(intent, INSTAGRAM_SHARING_REQUEST_CODE);

                }
                catch (Exception ex) {
                    Toast.makeText(getContext(), "Can not be shared", Toast.LENGTH_SHORT).show();
                }
            }

            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("filter_title", String.valueOf(getFilterTitle()));
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("Share_Instagram_Action", attributes);
            }

            ContextWrapper shareContext;
            if (isAdded()) {
                shareContext = getActivity();
            } else {
                shareContext = new NullContext();
            }
            Map<String, String> shareAttributes = new LinkedHashMap<>();
            shareAttributes.put("filter_title", String.valueOf(getFilterTitle()));
            if (!(shareContext instanceof NullContext)) {
                EventLoggers.getEventLogger(shareContext).logEvent("Share_Action", shareAttributes);
            }
        }
    }

    /**
     * A tap on the share bar runs that action on this screen's media.
     */
    private class ShareBarListener implements ShareActionsAdapter.ActionClickListener {
        @Override
        public void onActionClicked(Actions action) {
            // Casts the host to BaseProcessingAndShareActivity and passes the content uri, mime
            // type and current filter; no event is logged here.
            action.getDelegate().share((BaseProcessingAndShareActivity) getActivity(), getSharedFileAndUri(),
                    getShareMimeType(), getFilter());
        }
    }

    private class TakeNewPhotoListener implements View.OnClickListener {
        @Override
        @Analytics(type = Analytics.Type.ACTION)
        public void onClick(View v) {

            final Intent takeNewPhotoIntent = new Intent(getActivity(), CameraSurfaceActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so the camera screen
            // starts alone; finish() then ends this host as well.
            takeNewPhotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(takeNewPhotoIntent);
            getActivity().finish();

            ContextWrapper context;
            if (isAdded()) {
                context = getActivity();
            } else {
                context = new NullContext();
            }
            // Logged with an empty attribute map, unlike the share events, which carry the filter
            // title.
            LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
            if (!(context instanceof NullContext)) {
                EventLoggers.getEventLogger(context).logEvent("TakeNewVideo_Action", attributes);
            }
        }
    }

    @Keep
    String getFilterTitle() {
        // Also casts the host to FileAndUriProvider; callers wrap the result in String.valueOf, so
        // a null title is sent as "null".
        return ((FileAndUriProvider)getActivity()).getFilterTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result delivered to this fragment is reported; request codes other than the three
        // share codes appear as "UNKNOWN".
        reportShareResult(requestCode, resultCode, data);
    }

    @Analytics(type = Analytics.Type.EVENT)
    private void reportShareResult(Integer requestCode, Integer resultCode, Intent data) {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContext();
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("filter_title", String.valueOf(getFilterTitle()));
        ShareRequestMapper requestMapper = new ShareRequestMapper();
        // Trace: a cancelled Facebook share gives request 201 and result 0, so the event carries
        // "Facebook" and "CANCELLED".
        attributes.put("request", String.valueOf(requestMapper.mapRequestCode(requestCode)));
        boolean skipRequest = requestMapper.shouldSkipTracking();
        ShareResultMapper resultMapper = new ShareResultMapper();
        attributes.put("result", String.valueOf(resultMapper.mapResultCode(resultCode)));
        // Both mappers return false, so the event is only skipped when the fragment is no longer
        // added.
        boolean skipTracking = skipRequest || resultMapper.shouldSkipTracking();
        if (!(context instanceof NullContext) && !skipTracking) {
            EventLoggers.getEventLogger(context).logEvent("Share_Done_Event", attributes);
        }
    }
}
