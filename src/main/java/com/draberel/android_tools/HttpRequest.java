/*
 * Sends a GET to a URL on a new thread named HttpRequest, then posts either the status code or the
 * IOException to a Listener on the main thread. Each sendAsynchronously call starts its own
 * thread. The url is fixed at construction, so one instance can be sent more than once.
 */
package com.draberel.android_tools;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request sent off the main thread. Only the status line is read; the body is not fetched.
 */
public class HttpRequest {
    private static final int TIMEOUT_MS = 15000;

    /**
     * Called on the main thread.
     */
    public interface Listener {
        void httpRequestDidFinish(int responseCode);
        void httpRequestDidFail(IOException error);
    }

    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Sends the request; a null listener means nobody listens.
     */
    public void sendAsynchronously(final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when an IOException is thrown; getResponseCode can also return -1 for a
                // reply that is not valid HTTP, and that value reaches httpRequestDidFinish.
                int responseCode = -1;
                IOException error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try {
                        // Connecting and reading the status line both happen here, bounded by the
                        // two timeouts. The finally block disconnects even when this throws.
                        responseCode = connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    error = e;
                }
                if (listener != null) {
                    // These are copied into final locals because responseCode and error are
                    // reassigned above, and the anonymous Runnable can only capture unchanging
                    // values.
                    final int code = responseCode;
                    final IOException failure = error;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure takes precedence, so exactly one of the two callbacks runs
                            // for each send.
                            if (failure != null) {
                                listener.httpRequestDidFail(failure);
                            } else {
                                listener.httpRequestDidFinish(code);
                            }
                        }
                    });
                }
            }
        }, "HttpRequest").start();
    }
}
