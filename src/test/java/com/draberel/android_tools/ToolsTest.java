/*
 * Tests URL and file-name extension helpers, and the callbacks of an asynchronous HTTP request.
 * Extensions are expected to come only from the last path segment, keeping their case, and to be
 * empty when that segment has no dot. The request test checks that both callbacks run on the main
 * looper, first against a live server and then against a stopped one.
 */
package com.draberel.android_tools;

import android.os.Looper;

import com.draberel.avdownload.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void extensionsIgnoreQueryFragmentAndHost() {
        // The query also contains ".mp4", yet "M3U8" is expected, so the query is ignored and the
        // case is kept.
        assertEquals("M3U8", UrlTools.getFileNameExtensionFromUrl("http://h/a/b.M3U8?x=1.mp4"));
        assertEquals("mp4", UrlTools.getFileNameExtensionFromUrl("https://h.com/v.mp4#t=1.5"));
        assertEquals("", UrlTools.getFileNameExtensionFromUrl("http://host.com"));
        // The only dot is in a directory name, not in the final segment, so no extension is
        // expected.
        assertEquals("", UrlTools.getFileNameExtensionFromUrl("http://h.com/dir.v/page"));
        assertEquals("mkv", FileTools.getExtensionFromFileName("a.b.mkv"));
        assertEquals("", FileTools.getExtensionFromFileName("noext"));
    }

    @Test
    public void httpRequestReportsAnswerAndFailureOnMainThread() throws Exception {
        HttpServer server = AppHost.startServer();
        // Every path answers 404 with an empty body. The first request should therefore reach
        // httpRequestDidFinish with 404, not the failure callback.
        server.createContext("/", exchange -> AppHost.respond(exchange, 404, new byte[0], null));
        final List<Object> results = new ArrayList<>();
        HttpRequest.Listener listener = new HttpRequest.Listener() {
            @Override
            public void httpRequestDidFinish(int responseCode) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                results.add(responseCode);
            }

            @Override
            public void httpRequestDidFail(IOException error) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                results.add(error);
            }
        };
        String url = AppHost.baseUrl(server) + "/missing";
        new HttpRequest(url).sendAsynchronously(listener);
        AppHost.waitFor(() -> results.size() == 1);
        // Once the server is stopped, the same URL cannot connect, so the second request is
        // expected to reach httpRequestDidFail with an IOException.
        server.stop(0);
        new HttpRequest(url).sendAsynchronously(listener);
        AppHost.waitFor(() -> results.size() == 2);
        assertEquals(404, results.get(0));
        assertTrue(results.get(1) instanceof IOException);
    }
}
