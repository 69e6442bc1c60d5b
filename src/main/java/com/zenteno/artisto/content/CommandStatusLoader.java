/*
 * AsyncTaskLoader that keeps the last CommandStatus it produced and replays it on restart instead
 * of loading again. Every delivery, cancellation and reset passes through setResult, finishCancel
 * or onReset. Each of these calls the onResultDelivered hook, which subclasses can override to
 * inspect or release a status. Because the cached result is replayed on restart, the hook may see
 * the same status more than once.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class CommandStatusLoader<Params, Status extends CommandStatus<?>> extends AsyncTaskLoader<Status> {

    private final Params params;
    private final AtomicBoolean canceled;
    private Status result;

    @Override
    public void deliverResult(Status data) {
        setResult(data);
    }

    @Override
    public void onCanceled(Status status) {
        finishCancel(status);
    }

    protected void onResultDelivered(CommandStatus<?> status) {
    }

    public CommandStatusLoader(Context context, Params params) {
        // Keeps only the application context, so the Context passed in is not retained.
        super(context.getApplicationContext());
        this.params = params;
        canceled = new AtomicBoolean(false);
    }

    public Params getParams() {
        return params;
    }

    public void setResult(Status data) {
        // After a reset the status is neither stored nor delivered; it is only handed to the hook.
        if (isReset() && data != null) {
            onResultDelivered(data);
            return;
        }
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (data != null) {
            onResultDelivered(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered without a new load. Only an empty cache triggers
        // forceLoad.
        if (result != null) {
            setResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void finishCancel(Status data) {
        super.onCanceled(data);
        onResultDelivered(data);
        canceled.compareAndSet(false, true);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (result != null) {
            onResultDelivered(result);
            result = null;
        }
    }
}
