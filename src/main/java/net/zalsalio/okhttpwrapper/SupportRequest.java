/*
 * Wraps one immutable OkHttp Request, built by get or post, and runs it through the static client.
 * setOkHttpClient must therefore run before the first request is performed. Both queue and execute
 * wrap perform in a RequestRunner, which carries the forfeit state: queue hands it to Tasks, and
 * execute runs it at once with the current thread as owner. Each call that returns a response adds
 * its duration to static atomic totals, which avgPing averages.
 */
package net.zalsalio.okhttpwrapper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import net.zalsalio.tasks.Runner;
import net.zalsalio.tasks.Tasks;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP request through the shared client. queue(owner) runs it in the background as a Runner
 * of owner, execute() on the calling thread; the listener, if any, receives the result.
 */
public class SupportRequest {
    private static OkHttpClient client;
    private static final AtomicLong pingTotalMs = new AtomicLong(0);
    private static final AtomicLong pingCount = new AtomicLong(0);

    private final Request request;
    private WorkerThreadListener<?> listener;
    private Runner runner;

    private SupportRequest(Request request) {
        this.request = request;
    }

    public static void setOkHttpClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static SupportRequest get(String url) {
        return new SupportRequest(new Request.Builder().url(url).build());
    }

    public static SupportRequest post(String url, RequestBody body) {
        return new SupportRequest(new Request.Builder().url(url).post(body).build());
    }

    /**
     * Average round trip of the answered requests so far, in milliseconds.
     */
    public static long avgPing() {
        long count = pingCount.get();
        // Integer division over all answered calls: for example, 300 ms in total over 4 calls
        // gives 75. With no calls it returns 0 instead of dividing by zero.
        return count == 0 ? 0 : pingTotalMs.get() / count;
    }

    public SupportRequest setListener(WorkerThreadListener<?> listener) {
        this.listener = listener;
        return this;
    }

    public Runner getRunner() {
        return runner;
    }

    /**
     * Usable only after queue or execute has set runner.
     */
    boolean isForfeited() {
        return runner.isForfeited();
    }

    public void queue(Object owner) {
        // The assignment runs before Tasks receives the runner, so isForfeited already works once
        // the background run starts.
        Tasks.execute(runner = new RequestRunner(owner));
    }

    public void execute() {
        runner = new RequestRunner(Thread.currentThread());
        runner.run();
    }

    @Override
    public String toString() {
        return request.method() + " " + request.url();
    }

    private void perform() {
        Response response = null;
        Throwable error = null;
        long start = System.currentTimeMillis();
        try {
            response = client.newCall(request).execute();
            // Only calls that returned a response count toward the average; an IOException leaves
            // both totals unchanged.
            pingTotalMs.addAndGet(System.currentTimeMillis() - start);
            pingCount.incrementAndGet();
        } catch (IOException e) {
            error = e;
        }
        try {
            // A forfeited runner skips the listener, but the finally block still closes the
            // response.
            if (listener != null && !runner.isForfeited()) {
                listener.process(this, response, error);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private class RequestRunner extends Runner {
        RequestRunner(Object owner) {
            super(owner);
        }

        @Override
        protected void doInBackground() {
            perform();
        }
    }
}
