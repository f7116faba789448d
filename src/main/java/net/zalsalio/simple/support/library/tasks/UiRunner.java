package net.zalsalio.simple.support.library.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import net.zalsalio.tasks.Runner;

/**
 * A Runner that reports on the main thread: onPostExecute or onError, then always onFinished.
 * Progress posted with publishProgress arrives in onPublishProgress. A forfeited runner reports
 * nothing.
 */
public abstract class UiRunner<T> extends Runner {
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    private final AtomicBoolean publishPending = new AtomicBoolean(false);

    public UiRunner(T owner) {
        super(owner);
    }

    protected void onPostExecute() {
    }

    protected void onError(Throwable throwable) {
        Log.e(getClass().getName(), "UiRunner failed", throwable);
    }

    protected void onFinished() {
    }

    public void onPublishProgress() {
    }

    /**
     * Posts one onPublishProgress per call.
     */
    protected void publishProgress() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!isForfeited()) {
                    onPublishProgress();
                }
            }
        });
    }

    /**
     * Posts onPublishProgress unless one is still waiting, so a busy main thread gets one update.
     */
    protected void schedulePublishProgress() {
        if (publishPending.compareAndSet(false, true)) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    publishPending.set(false);
                    if (!isForfeited()) {
                        onPublishProgress();
                    }
                }
            });
        }
    }

    @Override
    protected final void onBackgroundFinished(final Throwable error) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (isForfeited()) {
                    return;
                }
                if (error == null) {
                    onPostExecute();
                } else {
                    onError(error);
                }
                onFinished();
            }
        });
    }
}
