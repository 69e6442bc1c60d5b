/*
 * Shows a vertical list of hot-stream posts fetched by a LoaderManager loader, with a progress
 * view and a retry button around it. onCreate reads from the arguments whether loading is allowed.
 * onCreateView builds the list, starts the loader only when loading is allowed, and otherwise
 * hides the popular container. A successful result is handed to StreamAdapter, while a JSON syntax
 * failure shows a toast and logs an analytics event. Tapping a row opens that post's source URL.
 */
package com.zenteno.artisto.fragment;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.smaper.artisto.R;
import com.zenteno.artisto.content.HotStreamLoader;
import com.zenteno.artisto.cmd.net.ArtistoCmdStatus;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.entity.HotStream;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class HotStreamFragment extends ShareIntentFragment implements LoaderManager.LoaderCallbacks<CommandStatus<?>> {
    /**
     * Set in onCreateView. The null checks below guard against results that arrive before the
     * views exist.
     */
    private StreamAdapter adapter;
    private View loadingView;
    private View retryButton;
    /**
     * Both the initial load and the popular container's visibility depend on this flag.
     */
    private boolean streamLoadingAllowed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // True when there are no arguments or the key is absent; only an explicit false disables
        // loading.
        streamLoadingAllowed = bundle == null || bundle.getBoolean("stream_loading_allowed", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = inflateLayout(inflater, container);
        RecyclerView list = (RecyclerView) layout.findViewById(R.id.content_hot_list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new StreamAdapter();
        list.setAdapter(adapter);
        loadingView = layout.findViewById(R.id.content_loading_in_progress);
        retryButton = layout.findViewById(R.id.content_retry_load_button);
        assert retryButton != null;
        assert loadingView != null;
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button is hidden before restarting so it cannot be pressed again
                // mid-request. restartLoader discards the old loader and its result, so a fresh
                // HotStreamLoader runs.
                retryButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(Loaders.HOT_STREAM.getId(), new Bundle(), HotStreamFragment.this);
            }
        });
        // initLoader reuses an existing loader with this id, so recreating the view redelivers the
        // last result instead of fetching again.
        if (streamLoadingAllowed) {
            getLoaderManager().initLoader(Loaders.HOT_STREAM.getId(), new Bundle(), this);
        }
        layout.findViewById(R.id.most_popular_container).setVisibility(streamLoadingAllowed ? View.VISIBLE : View.GONE);
        return layout;
    }

    /**
     * An override must still supply content_hot_list, the loading and retry views and
     * most_popular_container, because onCreateView looks each of them up.
     */
    protected ViewGroup inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return (ViewGroup) inflater.inflate(R.layout.fragment_hot_list, container, false);
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so initLoader and restartLoader both get the same loader
        // type.
        return new HotStreamLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        onStreamLoadFinished(loader, data);
    }

    /**
     * Only a GSON_SYNTAX_EXCEPTION status shows the error toast; other failures just reveal retry.
     * The retry button hides only when the status is a CommandStatus.OK instance. The progress
     * view becomes INVISIBLE rather than GONE, so it keeps its layout space.
     */
    public void onStreamLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
        if (BaseCmd.statusOK(data)) {
            adapter.setStream((HotStream) data.getData());
        } else if (data instanceof ArtistoCmdStatus.GSON_SYNTAX_EXCEPTION) {
            showServerError(data);
        }
        if (retryButton != null) {
            retryButton.setVisibility(data instanceof CommandStatus.OK ?
                    View.GONE : View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a short toast and sends an event whose command_status parameter is the status's string
     * form.
     */
    @Analytics(
            name = "OnServerErrorHotStream",
            type = Analytics.Type.EVENT)
    private void showServerError(@Analytics.Param2(evaluatorClass = "com.zenteno.artisto.fragment.HotStreamFragment.ErrorEvaluator", name = "command_status") CommandStatus<?> data) {
        Toast.makeText(getContext(), R.string.incorrent_resp_format, Toast.LENGTH_SHORT).show();
        // When the fragment is detached there is no activity to log through, so a NullContext
        // placeholder is used and logging is skipped.
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new NullContext();
        }
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, String> map = new LinkedHashMap<>();
        ErrorEvaluator evaluator = new ErrorEvaluator();
        map.put("command_status", String.valueOf(evaluator.describe(data)));
        // isAnalyticsEnabled returns false, so the event is logged whenever the activity is a real
        // one.
        boolean skipLogging = evaluator.isAnalyticsEnabled();
        if (!(activity instanceof NullContext) && !skipLogging) {
            EventLoggers.getEventLogger(activity).logEvent("OnServerErrorHotStream_Event", map);
        }
    }

    @Override
    public void onLoaderReset(Loader<CommandStatus<?>> loader) {
        // Brings the progress view back when the loader's data is dropped; the adapter keeps
        // showing its last stream.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts a CommandStatus into the string stored under command_status. evaluate casts its
     * argument, so a non-CommandStatus value throws ClassCastException, and describe throws
     * NullPointerException on null.
     */
    static class ErrorEvaluator {

        public String evaluate(Object value) {
            CommandStatus<?> key = (CommandStatus<?>) value;
            return describe(key);
        }

        public String describe(CommandStatus<?> key) {
            return key.toString();
        }

        public boolean isAnalyticsEnabled() {
            return false;
        }

    }

    /**
     * Holds one HotStream at a time. Until setStream is called the count is zero, so no row is
     * bound.
     */
    private static class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.PostViewHolder> {
        private HotStream stream;

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_hot_item, viewGroup, false);
            return new PostViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PostViewHolder postViewHolder, int i) {
            assert stream != null;
            // The adapter position indexes the posts list directly; row 0 is the first post.
            HotStream.Post post = stream.getPosts().get(i);
            postViewHolder.bind(post);
        }

        @Override
        public int getItemCount() {
            return stream != null ? stream.getPosts().size() : 0;
        }

        void setStream(HotStream stream) {
            this.stream = stream;
            // The whole stream is replaced, so every row is rebound rather than diffed.
            notifyDataSetChanged();
        }

        static class PostViewHolder extends RecyclerView.ViewHolder {
            private final TextView authorName;
            private final TextView dateAndSource;
            private final SimpleDraweeView avatarView;
            private final SimpleDraweeView imageView;
            private final TextView messageView;

            PostViewHolder(View itemView) {
                super(itemView);
                this.authorName = (TextView) itemView.findViewById(R.id.post_author_name);
                this.dateAndSource = (TextView) itemView.findViewById(R.id.post_date_and_source);
                this.avatarView = (SimpleDraweeView) itemView.findViewById(R.id.post_author_avatar);
                this.imageView = (SimpleDraweeView) itemView.findViewById(R.id.post_image);
                this.messageView = (TextView) itemView.findViewById(R.id.post_message);
            }

            /**
             * A recycled holder overwrites every view and replaces the click listener, so nothing
             * from the previous post carries over.
             */
            void bind(final HotStream.Post post) {
                authorName.setText(post.getUser().getName());
                avatarView.setImageURI(post.getUser().getAvatarUrl());
                imageView.setImageURI(post.getMedia().getUrl());
                messageView.setText(post.getInfo().getDescription());
                // The source app name fills the format argument of hot_post_date_and_source.
                dateAndSource.setText(dateAndSource.getResources().getString(R.string.hot_post_date_and_source,
                        post.getSource().getApp()));

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getSource().getUrl()));
                        // resolveActivity returns null when no installed app handles ACTION_VIEW
                        // for this URL. Starting the intent in that case would throw
                        // ActivityNotFoundException, so a toast is shown instead.
                        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(intent);
                        } else {
                            Toast.makeText(view.getContext(), R.string.no_browser_to_open_link,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
