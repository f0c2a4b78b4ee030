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

import com.draberel.avdownload.AppHost;
import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Settings;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.sun.net.httpserver.HttpServer;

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

/**
 * History's actions, the download dialog and the app's messages, driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DownloadManagerInstance manager;

    private void start() {
        activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        manager = DownloadManagerInstance.getInstance();
    }

    /** Adds the items (the last one ends first) and shows History. */
    private ListView history(HistoryItem... items) {
        for (HistoryItem item : items) {
            manager.addHistoryItem(item);
        }
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        AppHost.idle();
        return (ListView) activity.findViewById(R.id.historyListView);
    }

    private static HistoryItem item(String path, String url) {
        return new HistoryItem(path, "clip", "http://127.0.0.1/page", url, HistoryItem.ContentType.MEDIA);
    }

    private Intent click(ListView list, int position) throws Exception {
        list.performItemClick(null, position, position);
        AppHost.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void historyPlaysLocalItemsAndDropsMissingOne() throws Exception {
        start();
        File dir = Files.createTempDirectory("h").toFile();
        File song = new File(dir, "a.mp3");
        File stream = new File(dir, "b.m3u8");
        song.createNewFile();
        stream.createNewFile();
        HistoryItem gone = item(new File(dir, "gone.mp4").getPath(), null);
        ListView list = history(gone, item(stream.getPath(), null), item(song.getPath(), null));

        Intent view = click(list, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals("file://" + song.getPath(), view.getDataString());
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", click(list, 1).getDataString());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.mxtech.videoplayer.pro";
        shadowOf(app.getPackageManager()).installPackage(player);
        view = click(list, 1);
        assertEquals(player.packageName, view.getPackage());
        assertEquals("file://" + stream.getPath(), view.getDataString());

        assertEquals(null, click(list, 2));
        assertFalse(manager.getHistoryItemList().contains(gone));
        assertEquals(2, list.getCount());
    }

    @Test
    public void expiredRemoteLinkRedetectedAndPlayed() throws Exception {
        start();
        HttpServer server = AppHost.startServer();
        server.createContext("/", e -> AppHost.respond(e, e.getRequestURI().getPath().startsWith("/ok") ? 200 : 404, new byte[0], null));
        String base = AppHost.baseUrl(server);
        ListView list = history(item(null, base + "/ok.mp4"));
        list.performItemClick(null, 0, 0);
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

        list = history(new HistoryItem(null, "old", base + "/page", base + "/old.mp4", HistoryItem.ContentType.MEDIA));
        list.performItemClick(null, 0, 0);
        EditText url = (EditText) activity.findViewById(R.id.editTextUrl);
        AppHost.waitFor(() -> url.getText().toString().equals(base + "/page"));
        server.stop(0);
    }

    @Test
    public void renameInHistoryKeepsExtensionAndAvoidsTakenName() throws Exception {
        start();
        File dir = Files.createTempDirectory("r").toFile();
        File clip = new File(dir, "clip.mp4");
        clip.createNewFile();
        new File(dir, "new.mp4").createNewFile();
        ListView list = history(item(clip.getPath(), null));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class).get(0)).setText(" new?");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        File renamed = new File(dir, "new (1).mp4");
        assertTrue(renamed.exists());
        assertFalse(clip.exists());
        assertEquals(renamed.getPath(), manager.getHistoryItemList().get(0).getFilePath());
        assertEquals(" new?", manager.getHistoryItemList().get(0).getMediaName());
    }

    @Test
    public void downloadDialogOkQueuesDownloadWithEditedName() throws Exception {
        start();
        HttpServer server = AppHost.startServer();
        server.createContext("/", e -> AppHost.respond(e, 404, new byte[0], null));
        activity.getMediaDetectorDialog().downloadMediaFile(item(null, AppHost.baseUrl(server) + "/v.mp4"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText("my/clip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, manager.getTaskCount());
        assertEquals(new File(Settings.getInstance().getDownloadFolder(), "myclip.mp4").getPath(), manager.getTaskAtIndex(0).getFilePath());
        server.stop(0);
    }

    @Test
    public void m3u8MessageShownThreeTimesOnly() throws Exception {
        start();
        File dir = Files.createTempDirectory("m").toFile();
        HttpServer server = AppHost.startServer();
        server.createContext("/", e -> AppHost.respond(e, 404, new byte[0], null));
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            ShadowAlertDialog.reset();
            activity.downloadMediaFile("http://127.0.0.1/page", AppHost.baseUrl(server) + "/s.m3u8", "s", dir + "/s" + i);
            AppHost.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                assertEquals(activity.getString(R.string.m3u8_player_msg), shadowOf(dialog).getMessage());
                shown++;
            }
        }
        assertEquals(3, shown);
        server.stop(0);
    }

    private static List<View> find(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
