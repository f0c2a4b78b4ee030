package com.draberel.media_webbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.draberel.avdownload.AppHost;
import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.logic.CheckBannedHosts;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaDetectionTest {
    /**
     * Hosts other than 127.0.0.1 that anything tried to reach.
     */
    private static final List<String> OUTSIDE = new CopyOnWriteArrayList<>();
    /**
     * Maps a request path to the HTML served for it; paths not in the map get an empty body.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Starts with no permits, so a request for /slow blocks until a permit is released.
     */
    private final Semaphore release = new Semaphore(0);
    /**
     * The default selector in place before the class ran, put back in restore().
     */
    private static ProxySelector saved;
    private HttpServer server;
    private String base;
    private MainActivity activity;

    /**
     * Sends every request off 127.0.0.1 (such as the app's statistics pings) to a closed local
     * port, so that nothing leaves the machine, and records its host.
     */
    @BeforeClass
    public static void keepOffline() {
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests to the test server go direct.
                if ("127.0.0.1".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                OUTSIDE.add(uri.getHost());
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @AfterClass
    public static void restore() {
        ProxySelector.setDefault(saved);
    }

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        base = AppHost.baseUrl(server);
        // Two sources labelled by a label and a res attribute, plus a link repeating the first
        // URL; the test expects exactly two items.
        pages.put("/two", "<title>Clip &amp; More</title><video><source src=\"/v/hi.mp4\" label=\"720p\">"
                + "<source src='lo.mp4' res=360></video><a href=\"/v/hi.mp4\">same</a>");
        // Besides the relative audio src, a script string holds an absolute URL with escaped
        // slashes that detection must also pick up.
        pages.put("/pair", "<audio src=\"song.mp3\"></audio><script>var clip = \""
                + base.replace("/", "\\/") + "\\/v\\/clip.webm\";</script>");
        pages.put("/outer", "<iframe src=\"inner\"></iframe>");
        pages.put("/inner", "<meta property=\"og:video\" content=\"/v/only.mp4\">");
        pages.put("/slow", "<video src=\"a.mp4\"><source src=\"b.mp4\"></video>");
        // An image, a plain link and a frame that answers 404: none of them counts as media.
        pages.put("/none", "<img src=\"pic.jpg\"><a href=\"page.html\">x</a><iframe src=\"/missing\"></iframe>");
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = pages.get(path);
            if (path.equals("/slow")) {
                // Blocks the server thread until the test or tearDown releases a permit.
                release.acquireUninterruptibly();
            }
            // Set on every response but followed only with the 302 status.
            exchange.getResponseHeaders().set("Location", "/two");
            int status = path.equals("/moved") ? 302 : body == null ? 404 : 200;
            AppHost.respond(exchange, status, (body == null ? "" : body).getBytes("UTF-8"), "text/html");
        });
        activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on /slow before the server stops.
        release.release();
        server.stop(0);
    }

    /**
     * Enters the URL, presses the button and returns the dialog that follows the progress one.
     */
    private Dialog press(int button, String url) throws Exception {
        // The dialog showing before the click is remembered so the wait ignores it.
        final Dialog before = ShadowDialog.getLatestDialog();
        click(button, url);
        AppHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    private void click(int button, String url) {
        ((EditText) activity.findViewById(R.id.editTextUrl)).setText(url);
        activity.findViewById(button).performClick();
    }

    private String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void grabberButtonsOfferDetectedMedia() throws Exception {
        AlertDialog qualities = (AlertDialog) press(R.id.buttonPlay, base + "/two");
        // Items follow source order and are named by their label or res attribute.
        assertArrayEquals(new CharSequence[]{"720p", "360"}, shadowOf(qualities).getItems());
        shadowOf(qualities).clickOnItem(1);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The relative lo.mp4 resolves against /two, giving base + "/lo.mp4".
        assertEquals(base + "/lo.mp4", view.getDataString());

        // A redirect leads to the same page; Download asks through the download dialog.
        Dialog download = press(R.id.buttonDownload, base + "/moved");
        // The dialog titled with the download string is the download dialog, reached through the
        // redirect to /two.
        assertEquals(activity.getString(R.string.download), shadowOf(download).getTitle().toString());

        // Without a title the items are named by their files.
        AlertDialog media = (AlertDialog) press(R.id.buttonPlay, base + "/pair");
        assertArrayEquals(new CharSequence[]{"song.mp3", "clip.webm"}, shadowOf(media).getItems());

        // A single source found only in a frame is played at once.
        click(R.id.buttonPlay, base + "/outer");
        // peek leaves the started activity in place, so the next line can take it.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(base + "/v/only.mp4", view.getDataString());
    }

    @Test
    public void nothingErrorsAndBannedHostsAreReported() throws Exception {
        // A frame that answers 404 is skipped.
        assertEquals(activity.getString(R.string.impossible_parse), message(press(R.id.buttonPlay, base + "/none")));
        // A page answering 404 ends in the browser error message.
        assertEquals(activity.getString(R.string.webbrowser_error), message(press(R.id.buttonDownload, base + "/missing")));

        // Cancel while the page is fetched: the detection ends with no later dialog.
        click(R.id.buttonPlay, base + "/slow");
        Dialog progress = ShadowDialog.getLatestDialog();
        ((ProgressDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // The page is released only after the cancel; the sleep and idle give a late result time
        // to post a dialog, and the same progress dialog must still be the latest one.
        release.release();
        Thread.sleep(500);
        AppHost.idle();
        assertSame(progress, ShadowDialog.getLatestDialog());

        String url = "http://youtube.com/x";
        // A banned host yields a non-null message, and the app must show that same message.
        String ban = CheckBannedHosts.getInstance().checkUrl(url);
        assertNotNull(ban);
        assertEquals(ban, message(press(R.id.buttonPlay, url)));
        // The banned URL was never requested, since the proxy selector would have recorded its
        // host.
        assertFalse(OUTSIDE.contains("youtube.com"));
    }
}
