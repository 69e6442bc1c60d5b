/*
 * Base for loaders that run one command per load and hand its CommandStatus to the loader
 * framework. The framework calls deliverResult and onCanceled, which forward to setResult and
 * finishCancel. The last status is cached, so onStartLoading can redeliver it instead of loading
 * again. Stopping the loader cancels the running load, and a cancel sets a flag that long-running
 * loads can check through isCancelled.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.zenteno.artisto.app.BaseSettingsActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class CommandLoader<Params, Status extends CommandStatus<?>> extends AsyncTaskLoader {

    private final Params params;
    /**
     * Set to true by finishCancel and never reset, so it stays true for the rest of the loader's
     * life.
     */
    private final AtomicBoolean cancelled;
    private Status result;

    public CommandLoader(Context context, Params params) {
        super(context.getApplicationContext());
        this.params = params;
        cancelled = new AtomicBoolean(false);
    }

    @Override
    public void deliverResult(Object data) {
        // Unchecked cast: every loadInBackground result must be of the Status type.
        setResult((Status) data);
    }

    @Override
    public void onCanceled(Object data) {
        finishCancel((Status) data);
    }

    public Params getParams() {
        return params;
    }

    /**
     * Stores the status and delivers it only while the loader is started, then hands it to
     * releaseResult. A status arriving after reset is released and not stored.
     */
    public void setResult(Status result) {
        if (isReset()) {
            if (result != null) {
                releaseResult(result);
            }
            return;
        }
        this.result = result;

        if (isStarted()) {
            super.deliverResult(result);
        }

        if (result != null) {
            releaseResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached status is redelivered; a new background load starts only when none is cached.
        if (result != null) {
            setResult(result);
        }
        if (result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    public void finishCancel(Status result) {
        super.onCanceled(result);
        releaseResult(result);
        cancelled.compareAndSet(false, true);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Releases and forgets the cached status, so a later start loads again.
        if (result != null) {
            releaseResult(result);
            result = null;
        }
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Hook for subclasses whose statuses hold resources; does nothing here.
     */
    protected void releaseResult(CommandStatus<?> result) {
    }

    protected boolean isVideo() {
        return BaseSettingsActivity.isVideoMode(getContext());
    }

}
