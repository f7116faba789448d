/*
 * Tests which thread SupportRequest and UiRunner call each hook on, and what follows a throwing
 * hook, a failed connection, forfeiting and cancelling. Each hook records its name and thread()
 * into calls, and the tests compare the order of that list. ServiceResponceListener requests are
 * queued under an owner and answered through the main looper. ServiceResponceWorkerListener
 * requests run by execute() report back on the calling thread.
 */
package net.zalsalio.okhttpwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalsalio.Host;
import net.zalsalio.MockDispatch;
import net.zalsalio.ServerCase;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.responce.listeners.ServiceResponceWorkerListener;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.URLs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SupportRequestTest extends ServerCase {
    /**
     * Copy-on-write because worker and main threads both add entries.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        start(new MockDispatch());
    }

    private static String thread() {
        // Labels the caller by comparing its looper to the main one.
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
    }

    @Test
    public void mainThreadListenerParsesOnTheWorkerAndAnswersOnTheMainThread() throws Exception {
        server.answer("driver", 403, -5, "old", "null");
        SupportRequest.get(URLs.taxi("driver")).setListener(new ServiceResponceListener() {
            @Override
            protected void onProcessResult(SupportRequest request, Response response, ServiceResponce result) {
                calls.add("process " + thread() + " " + result.error);
            }

            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce result) {
                calls.add("post " + thread() + " " + isError(response));
                // The exception thrown here reaches onError on the main thread with its message,
                // and onComplete still follows.
                throw new IllegalStateException("refused");
            }

            @Override
            protected void onError(SupportRequest request, Throwable error) {
                calls.add("error " + thread() + " " + error.getMessage());
            }

            @Override
            protected void onComplete(SupportRequest request) {
                calls.add("complete " + thread());
            }
        }).queue(this);
        host.runUntil(() -> calls.size() == 4, 5000);

        // Parsing ran on the worker and saw error -5 from the scripted answer; onPostProcess saw
        // the 403 as an error.
        assertEquals("[process worker -5, post main true, error main refused, complete main]", calls.toString());
    }

    @Test
    public void workerListenerAnswersOnTheCallingThreadAndReportsLostConnections() throws Exception {
        // Port 1 refuses the connection, so no result is processed.
        Preferences.getInstance().server = "http://127.0.0.1:1/taxi/";
        SupportRequest.get(URLs.taxi("driver")).setListener(new ServiceResponceWorkerListener() {
            @Override
            protected void onProcessResult(SupportRequest request, Response response, ServiceResponce result) {
                calls.add("process");
            }

            @Override
            protected void onError(SupportRequest request, Throwable error) {
                calls.add("error " + thread() + " " + error.getClass().getSimpleName());
            }

            @Override
            protected void onComplete(SupportRequest request) {
                calls.add("complete " + thread());
            }
        }).execute();

        // execute() returns only after its hooks ran on this thread, so no wait is needed;
        // onProcessResult is never called.
        assertEquals("[error main ConnectException, complete main]", calls.toString());
    }

    @Test
    public void forfeitedRequestsAndRunnersReportNothing() throws Exception {
        server.reply("driver", 200, "{}");
        Object owner = new Object();
        SupportRequest.get(URLs.taxi("driver")).setListener(new ServiceResponceListener() {
            @Override
            protected void onComplete(SupportRequest request) {
                calls.add("request");
            }
        }).queue(owner);
        Tasks.execute(new UiRunner<Object>(owner) {
            @Override
            protected void doInBackground() throws Exception {
                // Keeps the runner in the background well beyond the test's wait, so only the
                // forfeit can settle it.
                await(60000);
            }

            @Override
            protected void onFinished() {
                calls.add("runner");
            }
        });
        // Forfeiting by owner drops both the queued request and the runner, so neither hook runs
        // and the 1.5 s wait runs out, returning false.
        Tasks.forfeitAllFor(owner);

        assertFalse(host.runUntil(() -> !calls.isEmpty(), 1500));
    }

    @Test
    public void cancelledRunnerStopsItsLoopButStillFinishes() throws Exception {
        UiRunner<Object> runner = new UiRunner<Object>(this) {
            @Override
            protected void doInBackground() throws Exception {
                while (alive()) {
                    schedulePublishProgress();
                    // Blocks until cancel wakes it; alive() then turns false and the loop ends
                    // after one progress call.
                    await(60000);
                }
            }

            @Override
            public void onPublishProgress() {
                calls.add("progress " + thread());
            }

            @Override
            protected void onPostExecute() {
                calls.add("done");
            }

            @Override
            protected void onFinished() {
                calls.add("finished");
            }
        };
        Tasks.execute(runner);
        host.runUntil(() -> calls.contains("progress main"), 3000);
        Tasks.cancel(runner);

        assertTrue(host.runUntil(() -> calls.contains("finished"), 3000));
        // Cancellation still runs onPostExecute and then onFinished, after the single progress
        // call on the main thread.
        assertEquals("[progress main, done, finished]", calls.toString());
    }
}
