/*
 * Starts a local JDK HttpServer with one context that echoes the POST body after "got " and one
 * that answers 503 with no body. It then runs HttpWorker on the test thread and checks its
 * callback text for a good POST, a server error, and a GET made after the server has stopped.
 */
package com.SK.cfp.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The pages tell a failed request from a reply by the "[M999]" text HttpWorker hands back. */
public class HttpWorkerTest {

    private static String run(HttpWorker worker) {
        // The reply goes into an array because the lambda cannot assign a local, and it is read as
        // soon as run() returns on this thread.
        final String[] reply = new String[1];
        worker.setCallback((id, response) -> reply[0] = response);
        worker.run();
        return reply[0];
    }

    @Test
    public void failuresComeBackAsM999Text() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reports below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/down", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpWorker post = new HttpWorker();
            post.setPostData(base + "/ok", "UID=client&UPwd=client");
            // The worker's reply ends with a newline after the echoed body.
            assertEquals("got UID=client&UPwd=client\n", run(post));

            HttpWorker refused = new HttpWorker();
            refused.setPostData(base + "/down", "a=1");
            // A 503 is not passed through as a reply; it comes back as M999 text carrying the
            // status code.
            assertEquals("[M999] Web Response Error Code:503", run(refused));
        } finally {
            server.stop(0);
        }
        // Nothing listens on the port after stop, so the GET fails and comes back as the HttpGet
        // exception text.
        HttpWorker get = new HttpWorker();
        get.setUrl(base + "/ok");
        assertEquals("[M999] HttpGet Exception.", run(get));
    }
}
