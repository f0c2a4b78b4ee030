/*
 * Tests History tab and Grabber actions against a local HTTP server and a temporary folder for
 * local files. Each test adds entries through the download manager, shows History, and clicks or
 * long-presses rows. It then reads either the activity the app starts or the dialogs it shows,
 * found by walking their view trees. Work that finishes off the main thread is awaited through
 * AppHost.waitFor.
 */
package com.draberel.avdownload.logic;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.draberel.avdownload.AppHost;
import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Settings;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DownloadManagerInstance manager;
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        server.createContext("/", e -> {
            String path = e.getRequestURI().getPath();
            // /page holds one video whose source is new.mp4, and /two holds a video with two
            // sources, lo.mp4 then hi.mp4. Any path starting with /old answers 404, and every
            // other path answers 200 with an empty page.
            String html = path.equals("/page") ? "<video src='new.mp4'></video>" : path.equals("/two")
                    ? "<video><source src='lo.mp4'><source src='hi.mp4'></video>" : "";
            AppHost.respond(e, path.startsWith("/old") ? 404 : 200, html.getBytes(), "text/html");
        });
        base = AppHost.baseUrl(server);
        // A new temporary folder for each test, so file names such as new.mp4 do not carry over
        // between tests.
        dir = Files.createTempDirectory("h").toFile();
        activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        manager = DownloadManagerInstance.getInstance();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Adds the items, the last one on top, and shows History. */
    private ListView history(HistoryItem... items) {
        for (HistoryItem item : items) {
            manager.addHistoryItem(item);
        }
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        AppHost.idle();
        return (ListView) activity.findViewById(R.id.historyListView);
    }

    private HistoryItem item(String path, String url) {
        // Every entry has the name "clip" and the page base + "/page", so a re-detection finds
        // new.mp4. Tests give a file path with no URL for a local entry, or no path with a URL for
        // a remote one.
        return new HistoryItem(path, "clip", base + "/page", url, HistoryItem.ContentType.MEDIA);
    }

    private HistoryItem file(String name) throws Exception {
        new File(dir, name).createNewFile();
        return item(dir + "/" + name, null);
    }

    private Intent click(ListView list, int position) throws Exception {
        list.performItemClick(null, position, position);
        // The activity may start only after background work, so the looper is polled until one is
        // recorded. getNextStartedActivity then consumes it, which lets the next click be observed
        // on its own.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void historyPlaysLocalItemsAndDropsMissingOne() throws Exception {
        HistoryItem gone = item(dir + "/gone.mp4", null);
        // Later arguments land on top, so the rows are a.mp3 (0), b.m3u8 (1) and gone.mp4 (2).
        // Only gone.mp4 has no file on disk.
        ListView list = history(gone, file("b.m3u8"), file("a.mp3"));
        Intent view = click(list, 0);
        assertEquals("audio/*", view.getType());
        assertEquals("file://" + dir + "/a.mp3", view.getDataString());
        // With no player package installed, the m3u8 row is expected to open a market page for a
        // player instead of playing.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", click(list, 1).getDataString());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.mxtech.videoplayer.pro";
        // After the named player package is installed, the same row is expected to send an intent
        // aimed at that package.
        shadowOf(app.getPackageManager()).installPackage(player);
        view = click(list, 1);
        assertEquals(player.packageName, view.getPackage());

        // A row whose file is missing starts no activity, so the test idles instead of waiting.
        // The entry is expected to be removed, which leaves two rows.
        list.performItemClick(null, 2, 2);
        AppHost.idle();
        assertFalse(manager.getHistoryItemList().contains(gone));
        assertEquals(2, list.getCount());
    }

    @Test
    public void expiredRemoteLinkRedetectedAndPlayed() throws Exception {
        // The stored URL /old.mp4 answers 404, so the first click has to detect the media again
        // from base + "/page".
        manager.addHistoryItem(item(null, base + "/old.mp4"));
        for (int i = 0; i < 2; i++) {
            // the expired link is re-detected from its page, then the updated entry plays at once
            Intent view = click(history(), 0);
            assertEquals(base + "/new.mp4", view.getDataString());
            assertEquals("video/*", view.getType());
            // The stored entry itself is expected to now hold new.mp4, not just the intent that
            // was sent.
            assertEquals(base + "/new.mp4", manager.getHistoryItemList().get(0).getMediaUrl());
        }
    }

    @Test
    public void renameInHistoryKeepsExtensionAndAvoidsTakenName() throws Exception {
        // A file named new.mp4 already exists, so renaming clip.mp4 to "new" has to pick the next
        // free name.
        file("new.mp4");
        ListView list = history(file("clip.mp4"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The second entry of the long-press menu is expected to open the rename dialog that the
        // test fills next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(rename, EditText.class).get(0)).setText(" new?");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        File renamed = new File(dir, "new (1).mp4");
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), manager.getHistoryItemList().get(0).getFilePath());
    }

    @Test
    public void grabberDownloadRefusesBannedHostAndQueuesChosenQuality() throws Exception {
        EditText url = (EditText) activity.findViewById(R.id.editTextUrl);
        View download = activity.findViewById(R.id.buttonDownload);
        url.setText("https://m.youtube.com/watch?v=1");
        download.performClick();
        // Only the main looper is idled, so the banned-host message is expected without any
        // request being made.
        AppHost.idle();
        assertEquals(activity.getString(R.string.banned_host_msg), message());

        url.setText(base + "/two");
        download.performClick();
        // The page /two is detected in the background. The test polls until the latest dialog
        // contains a radio group, which is the quality chooser.
        AppHost.waitFor(() -> !find(ShadowAlertDialog.getLatestAlertDialog(), RadioGroup.class).isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog, EditText.class).get(0)).setText("my/clip");
        List<View> choices = find(dialog, RadioGroup.class);
        // Exactly one radio group is expected, the quality choice. A second group for the save
        // place would appear only with an SD card.
        assertEquals(1, choices.size()); // no SD card: no save place
        ((RadioGroup) choices.get(0)).getChildAt(1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // "my/clip" is expected to become "myclip.mp4": the slash is removed and the chosen
        // source's extension is added.
        assertEquals(Settings.getInstance().getDownloadFolder() + "/myclip.mp4", manager.getTaskAtIndex(0).getFilePath());
        assertEquals(base + "/hi.mp4", manager.getTaskAtIndex(0).getHistoryItem().getMediaUrl());
    }

    @Test
    public void m3u8MessageShownThreeTimesOnly() {
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            // Clears the last dialog, so a message left from an earlier round is not counted
            // again.
            ShadowAlertDialog.reset();
            // Each round uses its own file path. Of four tries, the m3u8 message is expected on
            // exactly three.
            activity.downloadMediaFile(base + "/page", base + "/old.m3u8", "s", dir + "/s" + i);
            AppHost.idle();
            shown += activity.getString(R.string.m3u8_player_msg).equals(message()) ? 1 : 0;
        }
        assertEquals(3, shown);
    }

    private static Object message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    private static List<View> find(Object root, Class<?> type) {
        List<View> found = new ArrayList<>();
        // A dialog is searched from its window's decor view. Matches come back in depth-first
        // preorder, including the root itself.
        View view = root instanceof AlertDialog ? ((AlertDialog) root).getWindow().getDecorView() : (View) root;
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
