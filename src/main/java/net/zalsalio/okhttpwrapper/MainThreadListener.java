package net.zalsalio.okhttpwrapper;

import android.os.Handler;
import android.os.Looper;

import net.zalsalio.okhttpwrapper.abstraction.ResponceProcessor;

import okhttp3.Response;

/**
 * Like WorkerThreadListener, but onPostProcess, onError, onComplete and onPublishProgress run on
 * the main thread. Nothing is delivered once the request's runner has been forfeited.
 */
public class MainThreadListener<T> extends WorkerThreadListener<T> {
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    public MainThreadListener(ResponceProcessor<T> processor) {
        super(processor);
    }

    public void onPublishProgress(SupportRequest request, Object... values) {
    }

    /**
     * Called from onProcessResult on the request's thread.
     */
    public void publishProgress(final SupportRequest request, final Object... values) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isForfeited()) {
                    onPublishProgress(request, values);
                }
            }
        });
    }

    @Override
    void deliver(final SupportRequest request, final Response response, final T result, final Throwable error) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isForfeited()) {
                    MainThreadListener.super.deliver(request, response, result, error);
                }
            }
        });
    }
}
