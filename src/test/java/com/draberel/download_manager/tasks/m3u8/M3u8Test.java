/*
 * Drives HLS downloads through MainActivity against a local server. The server serves byte arrays
 * from the files table by path and answers 404 for absent ones, and /live.m3u8 is generated on
 * each request. One test finds a master playlist in a page, picks a variant in the quality dialog,
 * and recovers from a missing segment. The other records a live stream until it is paused. Both
 * then compare the local playlist the app writes and the numbered segment files saved in a folder
 * beside it.
 */
package com.draberel.download_manager.tasks.m3u8;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.draberel.avdownload.AppHost;
import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class M3u8Test {
    /**
     * Opening lines of each playlist the app writes; the tests append the target duration and the
     * rest.
     */
    private static final String HEAD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:";
    /**
     * Hashtable is synchronized, which matters because the server thread reads it while the test
     * thread and live() change it.
     */
    private final Hashtable<String, byte[]> files = new Hashtable<>();
    /**
     * Counts reads of the live playlist; each read moves the window.
     */
    private int polls;
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private DownloadManagerInstance manager;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        base = AppHost.baseUrl(server);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/live.m3u8") ? live() : files.get(path);
            AppHost.respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body, null);
        });
        activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        manager = DownloadManagerInstance.getInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Live: a window of three segments that moves by one on each read.
    private byte[] live() {
        // Example: the first read lists l0 and l1, the second l0 to l2, and the fourth l2 to l4
        // with MEDIA-SEQUENCE 2.
        int last = ++polls;
        int first = Math.max(0, last - 2);
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (int i = first; i <= last; i++) {
            // Segment bodies are registered as they enter the window, so each listed segment can
            // be fetched; the text "L" plus its index lets the test check order.
            files.put("/l" + i + ".ts", ("L" + i).getBytes());
            text.append("#EXTINF:1.0,\nl").append(i).append(".ts\n");
        }
        return text.toString().getBytes();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    /**
     * Returns the first view whose text contains the given text and throws when there is none, so
     * a bare call works as an assertion.
     */
    private View label(AlertDialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    @Test
    public void qualityOfPageStreamIsDownloaded() throws Exception {
        // The relative src resolves against /page to /h/all.m3u8.
        files.put("/page", "<video src=\"h/all.m3u8\"></video>".getBytes());
        files.put("/h/all.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1,mp4a\",RESOLUTION=640x360\n"
                + "low.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhd.m3u8\n").getBytes());
        // The third segment has an absolute path with a query; the server matches on path only, so
        // it gets /h/s2.ts. /h/s1.ts is absent at first and answers 404.
        files.put("/h/hd.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\ns0.ts\n#EXTINF:3.5,\ns1.ts\n"
                + "#EXTINF:2.0,\n/h/s2.ts?token=1\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/h/s0.ts", new byte[]{1, 2, 3});
        files.put("/h/s2.ts", new byte[]{7});
        ((EditText) activity.findViewById(R.id.editTextUrl)).setText(base + "/page");
        activity.findViewById(R.id.buttonDownload).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded in order to wait for the
        // quality dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The variants are offered by resolution.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        label(dialog, "640x360");
        ((RadioButton) label(dialog, "1280x720")).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // A missing segment fails the task; resuming skips saved ones.
        DownloadTask task = manager.getTaskAtIndex(0);
        AppHost.waitFor(() -> task.getState() == DownloadTask.State.ERROR);
        // Three bytes means only s0 was saved before s1 failed.
        assertEquals(3, task.getDownloadedBytes());
        files.put("/h/s1.ts", new byte[]{4, 5});
        // s0 is removed from the server, so the resume completes only if the saved segment is not
        // fetched again.
        files.remove("/h/s0.ts");
        manager.resumeTask(0);
        AppHost.waitFor(() -> task.getState() == DownloadTask.State.COMPLETE);
        assertEquals("3 / 3 segments", task.getProgressString(activity));
        File file = new File(task.getFilePath());
        // The segment folder is named after the playlist file, with ".m3u8" replaced by
        // "_segments/".
        String folder = file.getName().replaceAll("\\.m3u8$", "_segments/");
        // The written playlist keeps each duration, points at local files numbered from 0 in the
        // segments folder, and ends with ENDLIST.
        assertEquals(HEAD + "4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:4.0,\n" + folder + "0.ts\n#EXTINF:3.5,\n" + folder
                + "1.ts\n#EXTINF:2.0,\n" + folder + "2.ts\n#EXT-X-ENDLIST\n", read(file.getPath()));
        folder = file.getParent() + "/" + folder;
        // The three segment files hold the bytes of s0, s1 and s2 in playlist order.
        assertEquals("\1\2\3\4\5\7", read(folder + "0.ts") + read(folder + "1.ts") + read(folder + "2.ts"));
    }

    @Test
    public void liveStreamIsRecordedUntilPaused() throws Exception {
        String path = activity.getFilesDir() + "/live";
        activity.downloadMediaFile(null, base + "/live.m3u8", "live", path + ".m3u8");
        DownloadTask task = manager.getTaskAtIndex(0);
        // Waits for at least four segments, so the window has already moved past its start.
        AppHost.waitFor(() -> task.getDownloadedSize() >= 4);
        manager.pauseTask(0);
        // Pausing a live recording closes the local playlist with ENDLIST; this is polled because
        // it is written after the pause call returns.
        AppHost.waitFor(() -> read(path + ".m3u8").endsWith("#EXT-X-ENDLIST\n"));
        // For a live stream the downloaded size is a count of segments, as the progress string
        // shows.
        int count = task.getDownloadedSize();
        assertEquals(DownloadTask.Type.STREAM_LIVE, task.getType());
        assertEquals(count + " segments", task.getProgressString(activity));
        StringBuilder playlist = new StringBuilder(HEAD + "1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        // Consecutive local numbers holding L0, L1 and so on show that the overlapping windows
        // caused no skipped or repeated segment.
        for (int i = 0; i < count; i++) {
            playlist.append("#EXTINF:1.0,\nlive_segments/").append(i).append(".ts\n");
            assertEquals("L" + i, read(path + "_segments/" + i + ".ts"));
        }
        assertEquals(playlist + "#EXT-X-ENDLIST\n", read(path + ".m3u8"));
    }
}
