/*
 * Performs one HTTP GET on its own background-priority thread and hands the response body as text
 * to a FetchCallback. Every path after the null-callback check calls onResult exactly once: with
 * the body on success, or with "" when the URL is malformed, the connection cannot be opened or
 * connected, or reading fails. The callback runs on this fetcher thread, so callers must move to
 * their own thread before touching UI state.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteFetcher extends Thread {

    public interface FetchCallback {
        void onResult(String json);
    }

    private final Context context;
    private final String url;
    private final FetchCallback callback;

    public RemoteFetcher(Context context, String url, FetchCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // With no callback there is nobody to deliver a result to, so nothing is fetched.
        if (callback == null) {
            return;
        }

        URL requestUrl;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException e) {
            ErrorReporter.report(e);
            callback.onResult("");
            return;
        }

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) requestUrl.openConnection();
        } catch (IOException e) {
            ErrorReporter.report(e);
            callback.onResult("");
            return;
        }

        connection.setRequestProperty("Keep-Alive", "300");
        connection.setRequestProperty("Connection", "keep-alive");
        // 20 s connect and 20 s read timeouts bound how long a stalled server can hold the thread
        // before "" is delivered.
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(20 * 1000);

        try {
            connection.connect();
        } catch (Exception e) {
            callback.onResult("");
            return;
        }

        String result = "";
        BufferedReader responseReader = null;
        try {
            // Decodes with the platform default charset. An error status makes getInputStream
            // throw, which is caught below and leaves result as "".
            responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder totalOutput = new StringBuilder();
            for (String line; (line = responseReader.readLine()) != null; ) {
                // readLine strips CR/LF, and a '\n' is appended after each line, so any non-empty
                // body ends with a newline and has normalized line endings.
                totalOutput.append(line).append('\n');
            }
            result = totalOutput.toString();
        } catch (Exception ignored) {
        } finally {
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (connection != null) {
            connection.disconnect();
        }

        callback.onResult(result);
    }
}
