/*
 * Sends one blocking HTTP POST of the query on whichever thread calls run. It then passes the
 * callback the response body as UTF-8 text, or "" after an IOException.
 * MemorialBasicService.request calls run on a queue thread and posts the reply to its own handler.
 */
package tasks;

import app.webbridge.MessageCallback;

import common.RequestExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON settings query to the Books engine and hands its reply to the callback; the reply
 * is "" when the engine cannot be reached.
 */
public final class BooksInterface implements Runnable {

    public static final String SETTINGS_URL = "http://localhost:7171/settings";

    public final RequestExecutor executor;
    public final String query;
    public final MessageCallback callback;

    public BooksInterface(RequestExecutor executor, String query, MessageCallback callback) {
        this.executor = executor;
        this.query = query;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String reply;
        try {
            // openConnection does not connect yet; the request is sent once the output stream is
            // first requested.
            HttpURLConnection connection = (HttpURLConnection) new URL(SETTINGS_URL).openConnection();
            connection.setRequestMethod("POST");
            // Without doOutput, getOutputStream throws a ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream through try-with-resources ends the request body before the reply
            // is read, and closes it even if the write fails.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws an IOException here for statuses of 400 and up, so an error
            // response also yields "".
            try (InputStream in = connection.getInputStream()) {
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            reply = "";
        }
        // The callback runs on the caller's thread after both streams are closed.
        callback.onResult(reply);
    }
}
