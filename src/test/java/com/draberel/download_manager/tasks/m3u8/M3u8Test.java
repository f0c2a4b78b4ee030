package com.draberel.download_manager.tasks.m3u8;

import android.content.Intent;

import com.draberel.avdownload.AppHost;
import com.draberel.avdownload.dialogs.MediaDetectorDialog;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class M3u8Test implements DownloadTask.Listener {
    private HttpServer server;
    private String base;
    private final Hashtable<String, byte[]> files = new Hashtable<>();
    private int polls;
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    public void taskDidStart(DownloadTask task) {}
    public void taskDidFinish(DownloadTask task) {}
    public void taskDidError(DownloadTask task, String error) {}

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        base = AppHost.baseUrl(server);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/live.m3u8") ? live() : files.get(path);
            AppHost.respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body, null);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Live: a window of three segments that moves by one on each read.
    private byte[] live() {
        int last = ++polls;
        int first = Math.max(0, last - 2);
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (int i = first; i <= last; i++) {
            files.put("/l" + i + ".ts", ("L" + i).getBytes());
            text.append("#EXTINF:1.0,\nl").append(i).append(".ts\n");
        }
        return text.toString().getBytes();
    }

    private static final String HEAD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:";

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()));
    }

    @Test
    public void masterPlaylistQualitiesAreOffered() throws Exception {
        files.put("/h/all.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1,mp4a\",RESOLUTION=640x360\n"
                + "low.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n/hd.m3u8\n").getBytes());
        MediaDetectorDialog detector = AppHost.start(new Intent(Intent.ACTION_MAIN)).get().getMediaDetectorDialog();
        detector.play(base + "/page");
        MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "clip", null,
                new ArrayList<>(Arrays.asList(new MediaDetectorQualityItem(base + "/h/all.m3u8", "HLS"))));
        // As page detection reports it; a restore URL without a host sends no statistic.
        detector.mediaWebBrowserDidDetectMedia(null, new MediaDetectorPlaylist("about:blank",
                new ArrayList<>(Arrays.asList(item))), false);
        AppHost.waitFor(() -> item.getQualityItems().size() == 2);
        assertArrayEquals(new String[]{"640x360", "1280x720"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertEquals(base + "/h/low.m3u8", item.getQualityItems().get(0).getUrl());
        assertEquals(base + "/hd.m3u8", item.getQualityItems().get(1).getUrl());

        // A media playlist has no variants; a failed fetch gives null.
        ArrayList<Object> results = new ArrayList<>();
        for (String path : new String[]{"/live.m3u8", "/none"}) {
            new M3u8GetQualityList() {
                public void onQualityListReceived(ArrayList<MainListInfoItem> list) {
                    results.add(list);
                }
            }.getFromUrl(base + path);
        }
        AppHost.waitFor(() -> results.size() == 2);
        assertTrue(results.contains(null) && results.contains(new ArrayList<>()));
    }

    @Test
    public void vodStreamIsSavedAsLocalPlaylist() throws Exception {
        files.put("/v/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\ns0.ts\n#EXTINF:3.5,\ns1.ts\n"
                + "#EXTINF:2.0,\n/v/s2.ts?token=1\n#EXT-X-ENDLIST\n").getBytes());
        files.put("/v/s0.ts", new byte[]{1, 2, 3});
        files.put("/v/s2.ts", new byte[]{7});
        DownloadTask task = new M3u8DownloadTask(base + "/v/index.m3u8", new File(dir, "clip.m3u8").getPath());
        task.start(this);
        // A missing segment fails the task; resuming skips saved ones.
        AppHost.waitFor(() -> task.getState() == DownloadTask.State.ERROR);
        assertEquals(3, task.getDownloadedBytes());
        files.put("/v/s1.ts", new byte[]{4, 5});
        files.remove("/v/s0.ts");

        task.start(this);
        AppHost.waitFor(() -> task.getState() == DownloadTask.State.COMPLETE);
        assertEquals("3 / 3 segments", task.getProgressString(null));
        assertEquals(HEAD + "4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:4.0,\nclip_segments/0.ts\n#EXTINF:3.5,\nclip_segments/1.ts\n"
                + "#EXTINF:2.0,\nclip_segments/2.ts\n#EXT-X-ENDLIST\n", read("clip.m3u8"));
        assertEquals("\1\2\3\4\5\7", read("clip_segments/0.ts") + read("clip_segments/1.ts") + read("clip_segments/2.ts"));
    }

    @Test
    public void liveStreamIsRecordedUntilPaused() throws Exception {
        DownloadTask task = new M3u8DownloadTask(base + "/live.m3u8", new File(dir, "live.m3u8").getPath());
        task.start(this);
        AppHost.waitFor(() -> task.getDownloadedSize() >= 4);
        task.pause();
        AppHost.waitFor(() -> read("live.m3u8").endsWith("#EXT-X-ENDLIST\n"));
        int count = task.getDownloadedSize();
        assertEquals(DownloadTask.Type.STREAM_LIVE, task.getType());
        assertEquals(count + " segments", task.getProgressString(null));
        StringBuilder playlist = new StringBuilder(HEAD + "1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < count; i++) {
            playlist.append("#EXTINF:1.0,\nlive_segments/").append(i).append(".ts\n");
            assertEquals("L" + i, read("live_segments/" + i + ".ts"));
        }
        assertEquals(playlist + "#EXT-X-ENDLIST\n", read("live.m3u8"));
    }
}
