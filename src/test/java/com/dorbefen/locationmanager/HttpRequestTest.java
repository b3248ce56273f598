/*
 * Exercises HttpRequest end to end. A JDK HttpServer on a free local port records each request's
 * body and X-Token header and answers a small JSON object, with status 206 on /partial and 201
 * elsewhere. send() queues one POST through a real Volley queue and pumps the main looper until a
 * listener fires or ten seconds pass. It then checks what the server received and that one Bundle
 * was posted on EventBus, and the two tests look at which listener got the answer.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploads through the real Volley queue to a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private RequestQueue queue;
    private PostedEvents posted;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which send() reads back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // ConcurrentHashMap rejects null values, so String.valueOf stores a missing header as
            // the text "null" instead of throwing inside the handler.
            received.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            byte[] answer = "{\"saved\":3}".getBytes(StandardCharsets.UTF_8);
            // 206 gives an answer outside 200 to 204 for the error test; 201 elsewhere stays
            // inside that range.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/partial") ? 206 : 201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        posted = PostedEvents.register();
    }

    @After
    public void tearDown() {
        posted.unregister();
        queue.stop();
        server.stop(0);
    }

    private void send(String path, AtomicReference<Object> success, AtomicReference<VolleyError> error) throws Exception {
        JSONObject body = new JSONObject().put("location", new JSONObject().put("latitude", 52.5));
        JSONObject headers = new JSONObject().put("X-Token", "secret");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        queue.add(new HttpRequest(Request.Method.POST, url, body, headers,
                (Response.Listener) success::set, error::set));

        // Volley delivers results through the main looper, which Robolectric runs only when told.
        // The loop therefore idles it every 10 ms until a listener has fired or 10 seconds have
        // passed.
        long deadline = System.currentTimeMillis() + 10000;
        while (success.get() == null && error.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // These checks run even after a timeout, so a request that never arrived fails here
        // instead of hanging.
        assertEquals(body.toString(), received.get("body"));
        assertEquals("secret", received.get("token"));
        // Both tests expect exactly one Bundle on EventBus, whether the status counts as success
        // or not.
        assertEquals(1, posted.of(Bundle.class).size());
    }

    @Test
    public void uploadSendsBodyAndHeadersAndDeliversTheAnswer() throws Exception {
        AtomicReference<Object> success = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        send("/locations", success, error);

        assertNull(error.get());
        assertEquals(3, ((JSONObject) success.get()).getInt("saved"));
    }

    @Test
    public void answerOutside200To204ReachesTheErrorListener() throws Exception {
        AtomicReference<Object> success = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        send("/partial", success, error);

        assertNull(success.get());
        assertNotNull(error.get());
        assertTrue(error.get().getMessage().endsWith("206"));
    }
}
