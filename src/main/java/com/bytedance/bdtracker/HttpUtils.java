/*
 * Sends a blocking form POST with HttpURLConnection and returns the body as a string. A failure
 * and an empty reply both give "", so callers cannot tell them apart. The call holds the calling
 * thread for up to the connect and read timeouts.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpUtils {

    /**
     * POSTs params as a form to url. Returns the response body, or "" on any failure.
     */
    public static String request(Context context, String url, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Builds name=value pairs joined by &, each part URL-encoded; an empty list sends an
            // empty body.
            for (NameValuePair param : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 20 seconds for connecting and 20 for each read wait.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status but 200, including redirects, is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            return StreamUtils.readAll(connection.getInputStream());
        } catch (Exception e) {
            ErrorReporter.report(e);
            return "";
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
