// A plain stand-in for the lock server theme.lockserver.example:16070 (a server, not rebuilt), run
// in-process on 127.0.0.1 (stubs/hosts points the name there). getLockScreenNew answers
// publishType=googleplay with the store link of the lock-screen app and streams the lock-screen
// apk for publishType=china, from a byte offset when asked with a Range header.
package com.zenvivel.lockserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LockServer {
    public static final int PORT = 16070;
    private static HttpServer server;

    /** Serves apk as the lock-screen app until stop(). */
    public static synchronized void start(final File apk) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/getLockScreenNew", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                if (("&" + query).contains("&publishType=googleplay")) {
                    byte[] body = "{\"status\":\"ok\",\"text\":\"market://details?id=com.zenvivel.flashlockscreen\"}"
                            .getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                    exchange.getResponseBody().write(body);
                } else if (("&" + query).contains("&publishType=china") && apk.isFile()) {
                    sendApk(exchange, apk);
                } else {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void sendApk(HttpExchange exchange, File apk) throws IOException {
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from >= apk.length() && from > 0) {
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length() - 1) + "/" + apk.length());
        }
        exchange.sendResponseHeaders(from > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, apk.length() - from);
        try (InputStream in = new FileInputStream(apk); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
