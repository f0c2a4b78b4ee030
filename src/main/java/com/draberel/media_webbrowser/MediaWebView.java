package com.draberel.media_webbrowser;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView that finds the media of the page it loads and reports them to its delegate. The check
 * fetches the page's HTML (and its frames') itself on a worker thread, so most delegate calls
 * come from that thread; mediaWebBrowserShouldStartLoadPage for the page itself is asked on the
 * thread that calls loadUrl.
 */
public class MediaWebView extends WebView {
    public interface Delegate {
        void mediaWebBrowserDidStartLoadPage(MediaWebView webBrowser);
        void mediaWebBrowserDidFinishLoadPage(MediaWebView webBrowser);
        void mediaWebBrowserDidError(MediaWebView webBrowser, String errorDescription);
        void mediaWebBrowserDidDetectMedia(MediaWebView webBrowser, MediaDetectorPlaylist playlist, boolean contextMenu);
        void mediaWebBrowserDidDetectNothing(MediaWebView webBrowser, boolean contextMenu);
        boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webBrowser, boolean contextMenu);
        boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webBrowser);
        void mediaWebBrowserDidLongTouch(MediaWebView webBrowser);
        boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webBrowser, String hyperLink);
    }

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    private Delegate delegate = null;
    private boolean checkModulesAtLoadingStart = false;
    private volatile int frameLevel = 0;
    /**
     * Raised by every load and stop; a check whose number is no longer current makes no more
     * delegate calls.
     */
    private volatile int generation = 0;

    public MediaWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Without the check at loading start, the page is checked once the view has it.
                if (!checkModulesAtLoadingStart) {
                    check(url, generation);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                delegate.mediaWebBrowserDidLongTouch(MediaWebView.this);
                return false;
            }
        });
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * False keeps the view itself from loading images and other network resources.
     */
    public void setLoadResources(boolean loadResources) {
        getSettings().setLoadsImagesAutomatically(loadResources);
        getSettings().setBlockNetworkLoads(!loadResources);
    }

    /**
     * True checks the page as its load starts, from HTML fetched here, without waiting for the
     * view to render it.
     */
    public void setCheckModulesAtLoadingStart(boolean check) {
        checkModulesAtLoadingStart = check;
    }

    /**
     * The level of the page being loaded: 0 for the page, 1 for its frames, and so on.
     */
    public int getFrameLevel() {
        return frameLevel;
    }

    /**
     * Starts a detection of the page at level 0, ending any running one. A false answer from
     * mediaWebBrowserShouldStartLoadPage ends the load before anything is fetched.
     */
    @Override
    public void loadUrl(String url) {
        int current = ++generation;
        if (!allowed(url, 0, current)) {
            return;
        }
        delegate.mediaWebBrowserDidStartLoadPage(this);
        super.loadUrl(url);
        if (checkModulesAtLoadingStart) {
            check(url, current);
        }
    }

    /**
     * Also ends a running detection: it makes no later delegate call.
     */
    @Override
    public void stopLoading() {
        generation++;
        super.stopLoading();
    }

    private boolean live(int current) {
        return current == generation;
    }

    private boolean allowed(String url, int level, int current) {
        frameLevel = level;
        return live(current) && delegate.mediaWebBrowserShouldStartLoadPage(this, url);
    }

    /**
     * Fetches and checks the page and its frames on a worker thread, then hands the results over.
     */
    private void check(final String url, final int current) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] page = fetch(url, 0, current);
                    if (page != null) {
                        ArrayList<MediaDetectorItem> items = new ArrayList<>();
                        collect(page, 0, items, new HashSet<String>(), current);
                        if (live(current) && delegate.mediaWebBrowserShouldStartParsePlaylist(MediaWebView.this)) {
                            if (items.isEmpty()) {
                                delegate.mediaWebBrowserDidDetectNothing(MediaWebView.this, false);
                            } else {
                                delegate.mediaWebBrowserDidDetectMedia(MediaWebView.this, new MediaDetectorPlaylist(url, items), false);
                            }
                        }
                    }
                } catch (IOException e) {
                    if (live(current)) {
                        delegate.mediaWebBrowserDidError(MediaWebView.this, e.toString());
                    }
                }
                if (live(current)) {
                    delegate.mediaWebBrowserDidFinishLoadPage(MediaWebView.this);
                }
            }
        }, "MediaWebView").start();
    }

    /**
     * Adds the media of a fetched page ({url, html}) and, when the delegate allows frames, of
     * each frame at the next level. A frame that is refused or cannot be fetched is skipped.
     */
    private void collect(String[] page, int level, ArrayList<MediaDetectorItem> items, Set<String> seen, int current) {
        items.addAll(MediaPageParser.findMedia(page[1], page[0], seen));
        ArrayList<String> frames = MediaPageParser.findFrames(page[1], page[0]);
        if (frames.isEmpty() || !live(current) || !delegate.mediaWebBrowserShouldStartLoadFrames(this, false)) {
            return;
        }
        for (String frame : frames) {
            if (seen.add(frame) && allowed(frame, level + 1, current)) {
                try {
                    String[] framePage = fetch(frame, level + 1, current);
                    if (framePage != null) {
                        collect(framePage, level + 1, items, seen, current);
                    }
                } catch (IOException e) {
                    // a broken frame does not spoil the page
                }
            }
        }
    }

    /**
     * Returns {final URL, HTML}, following redirects (also between http and https); each
     * redirect target is asked for like a page. Null when a redirect is refused.
     */
    private String[] fetch(String url, int level, int current) throws IOException {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (hop > 0 && !allowed(url, level, current)) {
                return null;
            }
            URLConnection opened = new URL(url).openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP(S) URL: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                }
                return new String[]{url, read(connection)};
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    private static String read(HttpURLConnection connection) throws IOException {
        String type = connection.getContentType();
        Matcher m = CHARSET.matcher(type != null ? type : "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString(m.find() ? m.group(1) : "UTF-8");
    }
}
