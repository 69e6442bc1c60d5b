/*
 * Base for a unit of work that takes parameters P and yields V. execute calls the subclass's
 * onExecute, stores the result, then calls onDone. The result and the cancel flag are read and
 * written under the instance lock, so other threads can poll them. Equality goes by class and
 * parameters, and an ExecutionPool annotation can name a pool.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.util.log.Log;

public abstract class Command<P, V> {

    private static final Log LOG = Log.getLog(Command.class);

    private V mResult;
    private boolean mCancelled = false;

    private final P mParams;

    public Command(P params) {
        mParams = params;
    }

    public final V execute() {
        V result = null;
        // A cancel before this point makes execute return null without running; a later cancel
        // does not interrupt onExecute.
        if (!isCancelled()) {
            result = onExecute();
            setResult(result);
            onDone();
            // Re-reading the field returns any result that onDone replaced through setResult.
            result = mResult;
        }
        return result;
    }

    protected abstract V onExecute();

    public synchronized V getResult() {
        return mResult;
    }

    protected synchronized void setResult(V result) {
        mResult = result;
    }

    protected void onDone() {
    }

    public void cancel() {
        synchronized (this) {
            mCancelled = true;
            LOG.d(this + " Cancelled");
            LOG.v("Cancel", new Throwable());
        }
    }

    public boolean isCancelled() {
        synchronized (this) {
            return mCancelled;
        }
    }

    public P getParams() {
        return mParams;
    }

    protected int superHashCode() {
        // Gives subclasses the identity hash, since hashCode below is based on the parameters.
        return super.hashCode();
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + ((mParams != null) ? mParams.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        return (mParams != null) ? mParams.equals(((Command) obj).getParams()) : ((Command) obj).getParams() == null;
    }

    public ExecutionPool getExecutionPool() {
        return getClass().getAnnotation(ExecutionPool.class);
    }
}
