/*
 * Runs an OkHttp MockWebServer with this object as its dispatcher and answers each request by its
 * name. Replies are wrapped in an envelope of payload, error and message fields. Requests are kept
 * in arrival order, so tests can read the last one by name, count them, or parse their form
 * fields. The server starts in the constructor, so url works at once, and close shuts it down.
 */
package net.zalsalio;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A dispatch server for tests: each query name (q) answers with the reply set for it, again and
 * again; a name without a reply answers 404. Every request is recorded.
 */
public class MockDispatch extends Dispatcher {
    /** A working driver with a car, as the server sends it at login and on every refresh. */
    public static final String DRIVER = "{\"id\":101,\"fio\":\"Иванов Иван\",\"g\":\"C AB 101\",\"ch\":\"1\",\"llt\":3,"
            + "\"car\":7,\"cm\":\"Dacia Logan\",\"ct\":1,\"st\":3,\"mob\":37369000101,\"service_phone\":\"37322000000\","
            + "\"aphv\":1,\"aoi\":1,\"ads\":1,\"tru\":1,\"umc\":1797487200,\"rs\":\"1\",\"events\":[{\"id\":1,\"name\":\"Радар\"}],"
            + "\"cfg\":[{\"id\":5,\"value\":\"false\"},{\"id\":6,\"value\":\"по тарифу\"},{\"id\":7,\"value\":\"4\"},"
            + "{\"id\":8,\"value\":\"1\"},{\"id\":9,\"value\":\"2\"},{\"id\":10,\"value\":\"30\"}]}";

    /**
     * Two sectors with ids 1 and 2 in display order; OrdersTest picks sector 1 as the preferred
     * destination.
     */
    public static final String SECTORS = "[{\"id\":1,\"name\":\"Центр\",\"order\":1},{\"id\":2,\"name\":\"Ботаника\",\"order\":2}]";

    private final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map, because the server dispatches on its own thread while tests replace
     * replies.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so tests can iterate while new requests keep arriving.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    public MockDispatch() throws IOException {
        // Limits the server's logging to warnings.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        // The dispatcher is set before start, so every request goes through dispatch.
        server.setDispatcher(this);
        server.start();
    }

    /** A server that answers the main screen's polls for the working driver. */
    public static MockDispatch working() throws IOException {
        return new MockDispatch().reply("driver", 200, DRIVER).reply("sectors", 200, SECTORS);
    }

    /**
     * The base URL ending in /taxi/, on the port the server picked at start.
     */
    public String url() {
        return server.url("/taxi/").toString();
    }

    public MockDispatch reply(String q, int code, String payload) {
        // Error 0 and a null message make a plain success envelope.
        return answer(q, code, 0, null, payload);
    }

    /**
     * payload is inserted raw, so it must already be JSON text such as "null" or an array. message
     * is quoted as given, so it must contain no quote or backslash. For example, answer("login",
     * 403, -1, "x", "null") serves {"payload":null,"error":-1,"message":"x"} with status 403.
     */
    public MockDispatch answer(String q, int code, int error, String message, String payload) {
        String body = String.format("{\"payload\":%s,\"error\":%d,\"message\":%s}", payload, error,
                message == null ? "null" : "\"" + message + "\"");
        replies.put(q, new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    /**
     * Stores a ready response under a name; for file requests that name is the encoded path, which
     * is what name returns for them.
     */
    public MockDispatch raw(String path, MockResponse response) {
        replies.put(path, response);
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The request is recorded before the lookup, so requests that get a 404 are still counted.
        requests.add(request);
        MockResponse reply = replies.get(name(request));
        return reply != null ? reply : new MockResponse().setResponseCode(404)
                .setBody("{\"payload\":null,\"error\":-19,\"message\":\"not found\"}");
    }

    /** The q of the query or of the form, or the path for files. */
    public static String name(RecordedRequest request) {
        // GET requests carry q in the URL; otherwise the body is parsed as a urlencoded form.
        String q = request.getRequestUrl().queryParameter("q");
        if (q == null) {
            // clone reads from a copy of the body buffer, so later calls such as form can read the
            // body again.
            q = HttpUrl.parse("http://form/?" + request.getBody().clone().readUtf8()).queryParameter("q");
        }
        // With no q in the URL or the body, the path is the name.
        return q != null ? q : request.getRequestUrl().encodedPath();
    }

    /** The last request named q, or null. */
    public RecordedRequest last(String q) {
        // Each match overwrites found, so the latest match wins.
        RecordedRequest found = null;
        for (RecordedRequest request : requests) {
            if (q.equals(name(request))) {
                found = request;
            }
        }
        return found;
    }

    /**
     * Tests take this count before an action and then wait for it to grow.
     */
    public int count(String q) {
        int count = 0;
        for (RecordedRequest request : requests) {
            count += q.equals(name(request)) ? 1 : 0;
        }
        return count;
    }

    public static String form(RecordedRequest request, String name) {
        // Parses the body as a query string behind a dummy host so that HttpUrl decodes the
        // fields; a missing field gives null.
        return HttpUrl.parse("http://form/?" + request.getBody().clone().readUtf8()).queryParameter(name);
    }

    public void close() throws IOException {
        server.shutdown();
    }
}
