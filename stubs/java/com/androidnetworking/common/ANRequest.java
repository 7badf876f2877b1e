/*
 * Runs each request on a new thread with HttpURLConnection, unlike the library, which queues
 * requests on its own executors.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the HTTP client library's request: runs one HTTP request on a thread of its own
 * with HttpURLConnection and hands the answer, and the figures it measured, to the main thread.
 */
public class ANRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private AnalyticsListener analyticsListener;

    private ANRequest(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public ANRequest setAnalyticsListener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
        return this;
    }

    public void getAsString(final StringRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(listener);
            }
        }, "ANRequest").start();
    }

    private void execute(final StringRequestListener listener) {
        final long start = System.currentTimeMillis();
        int code = 0;
        long sent = 0;
        String text = null;
        String detail;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                sent = bytes.length;
            }
            code = connection.getResponseCode();
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            text = input == null ? "" : read(input);
            detail = connection.getResponseMessage();
            connection.disconnect();
        } catch (IOException e) {
            detail = e.toString();
        }

        final int answerCode = code;
        final long bytesSent = sent;
        final String answer = text;
        final String errorDetail = detail;
        final long timeTaken = System.currentTimeMillis() - start;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The cache flag is always false because this stub keeps no response cache,
                // whereas the library reports true for answers served from its cache.
                if (analyticsListener != null && answer != null)
                    analyticsListener.onReceived(timeTaken, bytesSent,
                            answer.getBytes(StandardCharsets.UTF_8).length, false);
                if (answerCode >= 200 && answerCode < 300)
                    listener.onResponse(answer);
                else
                    listener.onError(new ANError(answerCode, answer, errorDetail));
            }
        });
    }

    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Collects a request's method, address, headers and JSON body.
     */
    public static class Builder {

        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        /**
         * The priority is ignored here, whereas the library uses it to order requests waiting in
         * its queue.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder addJSONObjectBody(JSONObject jsonObject) {
            this.body = jsonObject.toString();
            return this;
        }

        public Builder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
