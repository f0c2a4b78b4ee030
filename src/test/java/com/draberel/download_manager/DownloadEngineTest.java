/*
 * Exercises the download engine end to end under Robolectric. A local HTTP server has one handler
 * that serves a fixed pseudo-random body and answers 404 for /missing. It either honours or
 * ignores a Range header, and it can stall halfway through a response on a latch. setUp launches
 * MainActivity and takes the DownloadManagerInstance singleton. download() queues through the
 * activity and polls the newest task, while lastBroadcast() scans the broadcasts the application
 * has sent. Tests that pause arm hold before queuing, pause the task, and then count the latch
 * down so the server thread can finish.
 */
package com.draberel.download_manager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.draberel.avdownload.AVDownloadService;
import com.draberel.avdownload.AppHost;
import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.logic.ActionHistoryItem;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download engine as the app drives it: MainActivity queues downloads, the screens act on the
 * tasks through DownloadManagerInstance, and a server on 127.0.0.1 serves the bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    /**
     * Body length in bytes; SIZE / 2, that is 50000, is the point where a stalled response stops
     * and where a resumed request must start.
     */
    private static final int SIZE = 100000;

    private final byte[] body = new byte[SIZE];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * When false, the handler serves from byte 0 with status 200 even if a Range header came in,
     * so the client has to start over. It is volatile because the server thread reads it.
     */
    private volatile boolean honorRange = true;
    /**
     * Range header of the latest request, or null when it had none; pauseAndResume checks it after
     * the resume.
     */
    private volatile String lastRange;
    /** When set, the next response sends half the body and then waits for it. */
    private volatile CountDownLatch hold = null;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DownloadManagerInstance manager;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same body on each run; assertDownloaded compares the saved file
        // to it byte for byte.
        new Random(1).nextBytes(body);
        server = AppHost.startServer();
        server.createContext("/", exchange -> {
            // Taking the latch and clearing the field makes only the first request after arming
            // stall; the resumed request is served in full.
            CountDownLatch latch = hold;
            hold = null;
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                AppHost.respond(exchange, 404, new byte[0], null);
                return;
            }
            // Strips every non-digit from the header, so "bytes=50000-" gives 50000; with no
            // header, or with honorRange off, the response starts at 0.
            int from = lastRange != null && honorRange ? Integer.parseInt(lastRange.replaceAll("\\D", "")) : 0;
            // Status 206 only for a non-zero start, and the declared length is what remains from
            // that start, for example 50000 for a start of 50000.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
            OutputStream out = exchange.getResponseBody();
            // With a latch armed, only half the body is written, although the declared length is
            // larger, so the client sees a partial transfer that stays open.
            out.write(body, from, latch != null ? SIZE / 2 : SIZE - from);
            out.flush();
            try {
                if (latch != null) {
                    // Blocks the server thread until the test counts down; close() then ends the
                    // response short.
                    latch.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // The controller is kept so a test can later drive the activity through pause, stop, start
        // and resume.
        controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        manager = DownloadManagerInstance.getInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Queues a download as the download dialog does and waits until the task holds the condition.
     */
    private DownloadTask download(String name, String restoreUrl, DownloadTask.State state, int size) throws Exception {
        // The file goes under the app's files directory, named like the URL path the server is
        // asked for.
        String path = new File(app.getFilesDir(), name).getPath();
        activity.downloadMediaFile(restoreUrl, AppHost.baseUrl(server) + "/" + name, name, path);
        // The download just queued is taken to be the last task in the manager's list.
        DownloadTask task = manager.getTaskAtIndex(manager.getTaskCount() - 1);
        // waitFor polls until the condition holds; with DOWNLOADING and SIZE / 2 it returns once
        // the stalled half has arrived.
        AppHost.waitFor(() -> task.getState() == state && task.getDownloadedSize() >= size);
        return task;
    }

    private Intent lastBroadcast(String event) {
        Intent found = null;
        // Keeps overwriting the match, so the most recent broadcast with that action is returned,
        // or null when none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.draberel.download_manager." + event)) {
                found = intent;
            }
        }
        return found;
    }

    private void assertDownloaded(DownloadTask task) throws Exception {
        assertArrayEquals(body, Files.readAllBytes(new File(task.getFilePath()).toPath()));
        assertEquals(SIZE, task.getAllSize());
    }

    @Test
    public void downloadCompletesIntoHistoryThatPersists() throws Exception {
        // The history entry's page URL equals the restore URL the download is queued with, so the
        // finished download replaces it.
        manager.addHistoryItem(new HistoryItem(null, "link", "http://page", "http://old", HistoryItem.ContentType.MEDIA));
        DownloadTask task = download("a.mp4", "http://page", DownloadTask.State.COMPLETE, SIZE);
        assertDownloaded(task);
        assertTrue(lastBroadcast("task_did_start_load") != null && lastBroadcast("task_did_finish_load") != null);
        // The remote link of the same page gives way to the downloaded file.
        assertEquals(Collections.singletonList(task.getHistoryItem()), manager.getHistoryItemList());
        assertEquals(0, manager.getDownloadingTaskCount());

        // Callers hand in copies; the history finds its entries by value.
        manager.renameHistoryItem(ActionHistoryItem.create(task.getHistoryItem()), "b", "/b.mp4");
        HistoryItem renamed = manager.getHistoryItemList().get(0);
        assertEquals("b /b.mp4", renamed.getMediaName() + " " + renamed.getFilePath());
        assertTrue(lastBroadcast("history_did_updat") != null);
        // A newly built service reads its history again, so a match here shows that the rename
        // reached storage.
        DownloadService fresh = Robolectric.buildService(AVDownloadService.class).create().get();
        assertEquals(Collections.singletonList(renamed), fresh.getHistoryItemList());
        manager.deleteHistoryItem(ActionHistoryItem.create(renamed));
        assertTrue(manager.getHistoryItemList().isEmpty());
    }

    private void pauseAndResume(String name) throws Exception {
        // Armed before queuing so that the very first response stalls at 50000 bytes.
        CountDownLatch latch = hold = new CountDownLatch(1);
        DownloadTask task = download(name, "http://page", DownloadTask.State.DOWNLOADING, SIZE / 2);
        // The pause comes while the server thread is still blocked; only afterwards is the latch
        // released, and the connection closing must leave the task in PAUSE.
        manager.pauseTask(manager.getTaskCount() - 1);
        latch.countDown();
        assertEquals(DownloadTask.State.PAUSE, task.getState());
        manager.resumeTask(manager.getTaskCount() - 1);
        AppHost.waitFor(() -> task.getState() == DownloadTask.State.COMPLETE);
        // The resume asks for the rest from byte 50000. When the server ignores the range and
        // sends the full body with 200, the file must still match, so the client must rewrite it
        // from the start.
        assertEquals("bytes=" + SIZE / 2 + "-", lastRange);
        assertDownloaded(task);
    }

    @Test
    public void pauseResumesWithRangeOrStartsOverWhenIgnored() throws Exception {
        pauseAndResume("b.mp4");
        honorRange = false;
        // A new file name is used because the first task stays in the list; getTaskCount() - 1
        // still addresses the newest one.
        pauseAndResume("c.mp4");
    }

    @Test
    public void errorStatusAndIoFailureEndInError() throws Exception {
        // No restore URL, so MainActivity's receiver sends no error statistic off the host.
        DownloadTask task = download("missing", null, DownloadTask.State.ERROR, 0);
        // The error broadcast carries the downloaded size, a description holding the HTTP status,
        // and the task's history item.
        Intent error = lastBroadcast("task_did_error");
        assertEquals(0, error.getIntExtra("INTENT_DOWNLOADED_SIZE_IN_BYTES", -1));
        assertTrue(error.getStringExtra("INTENT_ERROR_DESCRIPTION_KEY").contains("404"));
        assertEquals(task.getHistoryItem(), error.getSerializableExtra("INTENT_HISTORY_ITEM_KEY"));

        // With the server gone, the connection itself fails, covering an I/O error instead of an
        // error status.
        server.stop(0);
        download("gone.mp4", null, DownloadTask.State.ERROR, 0);
        // Neither failed task left an entry in the history.
        assertTrue(manager.getHistoryItemList().isEmpty());
    }

    @Test
    public void notificationWhileDownloadingAndDeleteOfUnfinishedTask() throws Exception {
        CountDownLatch latch = hold = new CountDownLatch(1);
        DownloadTask task = download("d.mp4", "http://page", DownloadTask.State.DOWNLOADING, SIZE / 2);
        // An ongoing notification opens MainActivity, flagged to show the Downloads tab.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download's notification is taken to be the first one posted.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY", false));

        // Index 0 addresses the one task this test queued; it is paused before the stalled
        // response is released.
        manager.pauseTask(0);
        latch.countDown();
        manager.deleteTask(0);
        // Runs the work posted to the main looper by the delete before its effects are checked.
        AppHost.idle();
        assertFalse(new File(task.getFilePath()).exists());
        assertEquals(0, manager.getTaskCount());
        assertTrue(lastBroadcast("task_did_delete") != null);
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Counts live threads named in the java.util.Timer default style, "Timer-" followed by a
     * number, which is how the list's redraw timer is seen.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** A tapped row plays the download; the list's redraw timer runs only while the screen is started. */
    @Test
    public void tappedRowPlaysAndRedrawTimerStopsWithScreen() throws Exception {
        CountDownLatch latch = hold = new CountDownLatch(1);
        download("e.mp4", "http://page", DownloadTask.State.DOWNLOADING, SIZE / 2);
        manager.pauseTask(0);
        latch.countDown();
        ((ListView) activity.findViewById(R.id.downloadsListView)).performItemClick(null, 0, 0);
        assertEquals(AppHost.baseUrl(server) + "/e.mp4", shadowOf(app).getNextStartedActivity().getDataString());

        long running = timerThreads();
        controller.pause().stop();
        // Stopping the screen must end exactly one timer thread; the count is polled because the
        // thread ends on its own.
        AppHost.waitFor(() -> timerThreads() == running - 1);
        controller.start().resume();
        // Starting the screen again brings the count back to where it was.
        assertEquals(running, timerThreads());
    }
}
