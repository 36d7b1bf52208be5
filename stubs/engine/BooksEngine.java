/*
 * Stand-in for the embedded Books engine (not available here). Given the launch script it starts,
 * once, an HTTP server on localhost at the script's port://N: GET of any path answers a small page
 * that reports itself ready to window.UIHandler, and POST /settings keeps key/value settings.
 * Every answer carries Access-Control-Allow-Origin: *, since the splash page polls it from file://.
 */
package engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BooksEngine {

    public static final String PAGE = "<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>Книги</title></head>\n"
            + "<body>\n<h1>Книги</h1>\n<script>\n"
            + "  if (window.UIHandler) { window.UIHandler.onUIReady(true); }\n"
            + "</script>\n</body>\n</html>\n";

    static HttpServer server;
    static final Map<String, Object> settings = new ConcurrentHashMap<>();

    /**
     * Starts the server at the script's port unless it already runs.
     */
    public static synchronized void start(String script) {
        if (server != null) {
            return;
        }
        int port = -1;
        for (String line : script.split("\n")) {
            if (line.startsWith("port://")) {
                port = Integer.parseInt(line.substring("port://".length()).trim());
            }
        }
        if (port < 0) {
            throw new IllegalArgumentException("The launch script names no port://");
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("The engine cannot listen on port " + port, e);
        }
        server.createContext("/", BooksEngine::handle);
        server.start();
    }

    /**
     * Stops the server and forgets the settings.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        settings.clear();
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/html; charset=utf-8";
        String body = PAGE;
        if ("POST".equals(exchange.getRequestMethod())) {
            type = "application/json; charset=utf-8";
            if (!"/settings".equals(exchange.getRequestURI().getPath())) {
                status = 404;
                body = "{}";
            } else {
                try {
                    JSONObject record = new JSONObject(
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String key = record.getString("key");
                    Object value = record.opt("value");
                    if (value != null && !String.valueOf(value).isEmpty()) {
                        settings.put(key, value);
                    }
                    Object stored = settings.get(key);
                    body = record.put("value", stored == null ? "" : stored).toString();
                } catch (JSONException e) {
                    status = 400;
                    body = "{}";
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
