package net.zalsalio.tasks;

import android.util.Log;

/**
 * A background job owned by an object, so that Tasks.forfeitAllFor(owner) can stop it. cancel()
 * ends its loop; forfeit() ends it and drops whatever it would still report.
 */
public abstract class Runner implements Runnable {
    private final Object owner;
    private volatile boolean cancelled = false;
    private volatile boolean forfeited = false;

    public Runner(Object owner) {
        this.owner = owner;
    }

    protected abstract void doInBackground() throws Exception;

    public Object getOwner() {
        return owner;
    }

    public boolean alive() {
        return !cancelled && !forfeited;
    }

    public boolean isForfeited() {
        return forfeited;
    }

    /**
     * Sleeps up to ms milliseconds; cancel() and forfeit() wake it early.
     */
    protected void await(long ms) throws InterruptedException {
        synchronized (this) {
            if (alive()) {
                wait(ms);
            }
        }
    }

    public void cancel() {
        cancelled = true;
        wake();
    }

    public void forfeit() {
        forfeited = true;
        wake();
    }

    private synchronized void wake() {
        notifyAll();
    }

    @Override
    public final void run() {
        Throwable error = null;
        try {
            doInBackground();
        } catch (Throwable t) {
            error = t;
        } finally {
            Tasks.remove(this);
        }
        onBackgroundFinished(error);
    }

    /**
     * Called on the worker thread once doInBackground has returned or thrown.
     */
    protected void onBackgroundFinished(Throwable error) {
        if (error != null) {
            Log.e(getClass().getName(), "Runner failed", error);
        }
    }
}
