/*
 * Runs a JDK HttpServer on a free loopback port whose single handler records the path, decoded
 * query, headers and body of each request, counts it, and replies 200 with the current body. Tests
 * set body or call answer before the request, read the recorded fields afterwards, and may set
 * release to hold the reply back.
 */
package com.dalvelia.core;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on loopback for the tests: answers every request with one fixed body and
 * remembers the last request.
 */
final class Answerer implements AutoCloseable {
    private final HttpServer mServer;
    volatile byte[] body = new byte[0];
    volatile String path, query, requestBody;
    volatile Headers headers;
    final AtomicInteger hits = new AtomicInteger();
    /** Counted down when a request arrives; the answer then waits for release, if set. */
    final CountDownLatch arrived = new CountDownLatch(1);
    volatile CountDownLatch release;

    Answerer() throws IOException {
        // Port zero lets the system pick a free port; url reads the chosen one back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            headers = exchange.getRequestHeaders();
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            hits.incrementAndGet();
            // The fields are written before the latch opens, so a test that waits on arrived sees
            // this request's values.
            arrived.countDown();
            try {
                if (release != null) release.await();
            } catch (InterruptedException ignored) {
            }
            byte[] b = body;
            // An empty body is sent with length -1, which means no response body at all.
            exchange.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(b);
            }
        });
        mServer.start();
    }

    void answer(String json) {
        body = json.getBytes(StandardCharsets.UTF_8);
    }

    String url(String p) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + p;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
