// A plain stand-in for the analytics collector (a server, not rebuilt) that EventSender uploads
// the gzipped priority logs to: a small HTTP server on 127.0.0.1, started in-process by the tests
// and runs that need it. It accepts a POST to the upload path with 200 and keeps every upload,
// file name and body, in the order received.
package com.lanvenor.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AnalyticsCollector {
    /** The path of AnalyticsConfig.collectorUrl */
    private static final String PATH = "/upload";
    private final HttpServer server;
    private final List<Map.Entry<String, byte[]>> received = new ArrayList<Map.Entry<String, byte[]>>();

    private AnalyticsCollector(HttpServer server) {
        this.server = server;
    }

    /**
     * Port 0 takes a free port; the app's default collector address uses 16090.
     */
    public static AnalyticsCollector start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AnalyticsCollector collector = new AnalyticsCollector(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
                boolean post = "POST".equals(exchange.getRequestMethod());
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                    exchange.close();
                    return;
                }
                if (post) {
                    synchronized (collector) {
                        collector.received.add(new AbstractMap.SimpleImmutableEntry<String, byte[]>(
                                exchange.getRequestHeaders().getFirst("X-File-Name"), body.toByteArray()));
                        collector.notifyAll();
                    }
                }
                exchange.sendResponseHeaders(post ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_METHOD, -1);
                exchange.close();
            }
        });
        server.start();
        return collector;
    }

    /**
     * The collector address to give the app's settings.
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    /**
     * Every upload so far, file name and body, in the order received.
     */
    public synchronized List<Map.Entry<String, byte[]>> received() {
        return new ArrayList<Map.Entry<String, byte[]>>(received);
    }

    /**
     * Waits at most timeoutMillis for an upload whose file name ends with suffix, and gives the first
     * one received; null if none came.
     */
    public synchronized byte[] await(String suffix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Map.Entry<String, byte[]> entry : received) {
                if (entry.getKey() != null && entry.getKey().endsWith(suffix)) {
                    return entry.getValue();
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
