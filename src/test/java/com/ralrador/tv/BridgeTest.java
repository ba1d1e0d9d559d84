/*
 * Tests the activity's networking bridge against local servers. androidRequest must follow
 * redirects, report the final URL and the ETag, and cap the body. It returns a null body when the
 * server is unreachable. The WebSocket calls must pass UTF-8 text both ways and answer server
 * pings. androidWsRecv must return null on timeout and an empty string after a close;
 * androidWsOpen returns a positive handle, or 0 on failure.
 */
package com.ralrador.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh activity.
     */
    private final RalraDorActivity activity = Robolectric.buildActivity(RalraDorActivity.class).setup().get();

    @Test
    public void httpRequestFollowsRedirectsAndCapsTheBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/old")) {
                // A relative Location, so the client has to resolve it against the request URL.
                exchange.getResponseHeaders().add("Location", "/new");
                exchange.sendResponseHeaders(302, -1);
            } else {
                // Echoes the X-Echo header, which shows that the header string "Name: value" was
                // sent as a real header.
                byte[] body = exchange.getRequestHeaders().getFirst("X-Echo").getBytes(UTF_8);
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A limit of 0 means no cap: the full 11-byte body arrives and limited stays false.
        HttpResult result = activity.androidRequest("GET", base + "/old", "X-Echo: hello world", null, 0, 5);
        assertEquals(200, result.status);
        assertEquals("hello world", new String(result.body, UTF_8));
        assertEquals(base + "/new", result.finalUrl);
        assertEquals("\"v1\"", result.etag);
        assertFalse(result.limited);
        // A limit of 5 keeps the first 5 bytes, "hello", and sets limited.
        HttpResult cut = activity.androidRequest("GET", base + "/new", "X-Echo: hello world", null, 5, 5);
        assertEquals("hello", new String(cut.body, UTF_8));
        assertTrue(cut.limited);
        server.stop(0);
        // Once the server is stopped, the request still returns a result, with a null body.
        assertNull(activity.androidRequest("GET", base + "/new", null, null, 0, 5).body);
    }

    @Test
    public void webSocketEchoesAnswersPingsAndReportsClose() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {}
            @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}
            @Override public void onError(WebSocket socket, Exception error) {}
            // Counts down once the server is listening, so getPort returns the bound port and not
            // 0.
            @Override public void onStart() { started.countDown(); }

            @Override
            public void onMessage(WebSocket socket, String message) {
                // "ping me" makes the server send a ping. The pong it receives then triggers "pong
                // received", which proves the client answered.
                if (message.equals("ping me")) socket.sendPing();
                else if (message.equals("bye")) socket.close();
                else socket.send("echo " + message);
            }

            @Override
            public void onWebsocketPong(WebSocket socket, Framedata frame) {
                socket.send("pong received");
            }
        };
        server.start();
        // Waits for the server to start so the connect on the next line does not race its bind.
        started.await();
        int socket = activity.androidWsOpen("ws://127.0.0.1:" + server.getPort() + "/chat", 5);
        assertTrue(socket > 0);
        // Nothing has been sent yet, so a 200 ms receive times out and returns null.
        assertNull(activity.androidWsRecv(socket, 200));
        // A non-ASCII text checks that UTF-8 survives the round trip.
        assertTrue(activity.androidWsSend(socket, "olá"));
        assertEquals("echo olá", activity.androidWsRecv(socket, 5000));
        activity.androidWsSend(socket, "ping me");
        assertEquals("pong received", activity.androidWsRecv(socket, 5000));
        activity.androidWsSend(socket, "bye");
        // After the server closes, receive returns an empty string rather than null.
        assertEquals("", activity.androidWsRecv(socket, 5000));
        activity.androidWsClose(socket);
        server.stop();
        // Connecting to the stopped server fails and returns handle 0.
        assertEquals(0, activity.androidWsOpen("ws://127.0.0.1:" + server.getPort() + "/", 2));
    }
}
