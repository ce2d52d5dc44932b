/*
 * Checks HttpClient.requestWithFallback and ApiCallback against a local HttpServer whose contexts
 * /a/ and /b/ act as two hosts and count their hits. Each test sets the status and body that every
 * request gets, then passes both host bases with a path. It reads the outcome through
 * JobsTest.Reply and the Toast that Robolectric records. The server is created on a free port
 * before each test and stopped after it.
 */
package com.dratalix.union.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dratalix.union.b.SdkContext;
import com.dratalix.union.e.ErrorMessages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules that requestWithFallback and ApiCallback rest on, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private HttpServer server;
    private final AtomicInteger hitsA = new AtomicInteger();
    private final AtomicInteger hitsB = new AtomicInteger();
    /**
     * These are volatile because the test thread writes them and the server's handler thread reads
     * them.
     */
    private volatile int status;
    private volatile String body;
    private List<String> hosts;

    @Before
    public void startServer() throws Exception {
        SdkContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/a/", exchange -> answer(exchange, hitsA));
        server.createContext("/b/", exchange -> answer(exchange, hitsB));
        server.start();
        String host = "http://localhost:" + server.getAddress().getPort();
        // The bases have no trailing slash. The tests pass "/x.do?" as the path, so a request
        // lands on ".../a/x.do?" under the /a/ context.
        hosts = Arrays.asList(host + "/a", host + "/b");
    }

    private void answer(HttpExchange exchange, AtomicInteger hits) throws IOException {
        hits.incrementAndGet();
        // Every request gets the same status and body, whichever host it hits.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> params() {
        Map<String, String> params = new TreeMap<>();
        params.put("k", "v");
        return params;
    }

    @Test
    public void lastHostIsTriedThreeTimesAndFailureShown() throws Exception {
        status = 500;
        body = "down";
        JobsTest.Reply reply = new JobsTest.Reply();
        // Expects a 500 from /a to move on to /b at once, and the last host to be tried three
        // times before the error: 1 + 3 = 4 hits in all.
        HttpClient.requestWithFallback("/x.do?", hosts, params(), reply);
        reply.await();
        assertEquals(Integer.valueOf(500), reply.error.getHttpCode());
        assertEquals(1, hitsA.get());
        assertEquals(3, hitsB.get());
        // The toast shows the fixed message for a failed HTTP request, not the body.
        assertEquals("网络错误!", awaitToast());
    }

    @Test
    public void serverCodeOtherThanOneIsNotRetried() throws Exception {
        status = 200;
        // A 200 reply whose code is not 1 is a server refusal. It is expected to reach handleError
        // with the server's code and msg, show msg as a toast, and not be retried on the other
        // host.
        body = "{\"code\":7,\"msg\":\"refused\"}";
        JobsTest.Reply reply = new JobsTest.Reply();
        HttpClient.requestWithFallback("/x.do?", hosts, params(), reply);
        reply.await();
        assertEquals(Integer.valueOf(7), reply.error.getCode());
        assertEquals("refused", reply.error.getMessage());
        assertEquals("refused", awaitToast());
        // One hit in total across both hosts shows there was no retry.
        assertEquals(1, hitsA.get() + hitsB.get());
    }

    @Test
    public void offlineAndNoHostFailAtOnce() {
        JobsTest.Reply noHost = new JobsTest.Reply();
        // An empty host list is expected to fail synchronously with -4, so no await is needed.
        HttpClient.requestWithFallback("/x.do?", Collections.<String>emptyList(), params(), noHost);
        assertEquals(Integer.valueOf(-4), noHost.error.getCode());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric shadow now reports no active network, so isNetworkAvailable is expected
        // to return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(HttpClient.isNetworkAvailable());
        JobsTest.Reply offline = new JobsTest.Reply();
        HttpClient.requestWithFallback("/x.do?", hosts, params(), offline);
        // -1 is also expected synchronously, before any request is made.
        assertEquals(Integer.valueOf(-1), offline.error.getCode());
        // Runs the posted Toast task so the latest toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorMessages.getMessage(-1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, hitsA.get() + hitsB.get());
    }

    @Test
    public void apiCallbackParsesOrFailsWithItsCodes() throws Exception {
        JobsTest.Reply empty = new JobsTest.Reply();
        // Code 1 without data is expected to give an empty JSONObject (length 0), not an error.
        empty.onSuccess("{\"code\":1}");
        assertEquals(0, empty.await().data.length());

        JobsTest.Reply badJson = new JobsTest.Reply();
        // A body that is not JSON gives -2, and so does JSON without a code.
        badJson.onSuccess("<html>");
        assertEquals(Integer.valueOf(-2), badJson.error.getCode());
        JobsTest.Reply noCode = new JobsTest.Reply();
        noCode.onSuccess("{\"msg\":\"x\"}");
        assertEquals(Integer.valueOf(-2), noCode.error.getCode());

        final ErrorResult[] failed = new ErrorResult[1];
        // Broken's parse throws. That is expected to reach handleError as -3 rather than propagate
        // out of onSuccess.
        new ApiCallback<Broken>(Broken.class) {
            @Override
            protected void handleData(Broken data) {
            }

            @Override
            protected void handleError(ErrorResult result) {
                failed[0] = result;
            }
        }.onSuccess("{\"code\":1,\"data\":{}}");
        assertEquals(Integer.valueOf(-3), failed[0].getCode());
    }

    public static class Broken implements ApiCallback.DataParser {
        @Override
        public void parse(JSONObject data) {
            throw new IllegalStateException("unreadable");
        }
    }

    private static String awaitToast() throws InterruptedException {
        // Polls up to 50 times, 100 ms apart. Each round runs the main looper, because
        // ErrorReporter posts the toast there from the request thread.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
