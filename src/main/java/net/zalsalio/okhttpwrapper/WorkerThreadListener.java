package net.zalsalio.okhttpwrapper;

import android.util.Log;

import net.zalsalio.okhttpwrapper.abstraction.ResponceProcessor;

import okhttp3.Response;

/**
 * Receives a request's result on the thread that ran the request: the processor's result goes to
 * onProcessResult, then onPostProcess; anything thrown by the call or by either goes to onError;
 * onComplete comes last in every case.
 */
public class WorkerThreadListener<T> {
    private final ResponceProcessor<T> processor;

    public WorkerThreadListener(ResponceProcessor<T> processor) {
        this.processor = processor;
    }

    protected boolean isError(Response response) {
        return !response.isSuccessful();
    }

    protected void onProcessResult(SupportRequest request, Response response, T result) throws Exception {
    }

    protected void onPostProcess(SupportRequest request, Response response, T result) {
    }

    protected void onError(SupportRequest request, Throwable error) {
        Log.w(getClass().getName(), request + ": " + error);
    }

    protected void onComplete(SupportRequest request) {
    }

    /**
     * Runs on the request's thread; the response is null when the call itself failed.
     */
    void process(SupportRequest request, Response response, Throwable callError) {
        T result = null;
        Throwable error = callError;
        if (error == null) {
            try {
                result = processor.getResult(response);
                onProcessResult(request, response, result);
            } catch (Throwable t) {
                error = t;
            }
        }
        deliver(request, response, result, error);
    }

    /**
     * Hands the outcome to onPostProcess or onError, then onComplete; here on the request's thread.
     */
    void deliver(SupportRequest request, Response response, T result, Throwable error) {
        try {
            if (error == null) {
                onPostProcess(request, response, result);
            }
        } catch (Throwable t) {
            error = t;
        }
        try {
            if (error != null) {
                onError(request, error);
            }
        } finally {
            onComplete(request);
        }
    }
}
