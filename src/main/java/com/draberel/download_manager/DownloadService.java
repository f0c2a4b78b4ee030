/*
 * Keeps a task list and a history list, each guarded by synchronizing on the list itself. Task
 * callbacks arrive on worker threads; each becomes a broadcast plus a post of notificationUpdater
 * to a main-thread handler, which redraws the notification and reschedules itself every second
 * while any task is DOWNLOADING. History is loaded once in onCreate and rewritten to a file in the
 * app's files directory after every change, as a serialized list of plain HistoryItems.
 * onStartCommand must supply the main activity class before any notification can show.
 */
package com.draberel.download_manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Owns the download tasks and the history. Started by the app with the extras for its notification,
 * and bound by DownloadManagerInstance, which the screens call. Tells the app of every change by
 * broadcasts named "com.draberel.download_manager." plus the event.
 */
public class DownloadService extends Service implements DownloadTask.Listener {
    /**
     * Each broadcast action is this prefix followed by the event name passed to broadcast.
     */
    private static final String ACTION_PREFIX = "com.draberel.download_manager.";
    private static final String HISTORY_FILE = "download_history";
    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Redraw period in milliseconds while anything is downloading.
     */
    private static final long NOTIFICATION_INTERVAL = 1000L;

    /**
     * Hands the bound client this service.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Both binder callers and task worker threads reach this list, so every access holds its lock.
     * The indexes callers pass are positions in this list.
     */
    private final ArrayList<DownloadTask> tasks = new ArrayList<>();
    private final ArrayList<HistoryItem> history = new ArrayList<>();
    /**
     * Null until onStartCommand supplies it, and no notification is shown while it is null.
     */
    private Class mainActivityClass = null;
    private int appIconId = 0;
    private String appTitle = null;
    /**
     * Built on the main looper, so notificationUpdater runs on the main thread whichever thread
     * posts it.
     */
    private Handler handler;

    /**
     * Redraws the notification, and again a second later while something downloads.
     */
    private final Runnable notificationUpdater = new Runnable() {
        @Override
        public void run() {
            updateNotification();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // onCreate runs before onBind, so the history is loaded before any client can reach it.
        loadHistory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The notification extras come from the start intent; a null intent leaves the
            // previous values in place.
            mainActivityClass = (Class) intent.getSerializableExtra("INTENT_MAIN_ACTIVITY_KEY");
            appIconId = intent.getIntExtra("INTENT_APP_ICON_ID_KEY", 0);
            appTitle = intent.getStringExtra("INTENT_APP_TITLE_KEY");
            // Notification channels exist only from Android 8.0, and updateNotification passes
            // CHANNEL_ID to the builder on the same versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationManager().createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, appTitle, NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Pausing while holding the lock keeps other threads from adding or removing tasks during
        // the loop.
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                task.pause();
            }
        }
        // Removes any pending redraw, so none can post a notification after the service is gone.
        handler.removeCallbacks(notificationUpdater);
        getNotificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // Tasks, in the order they were added --------------------------------------------

    void addTask(DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        // Started outside the lock; the task reports back through the Listener methods below.
        task.start(this);
        // Posted rather than called, so the redraw happens on the main thread.
        handler.post(notificationUpdater);
    }

    int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    DownloadTask getTaskAtIndex(int index) {
        synchronized (tasks) {
            // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
            return tasks.get(index);
        }
    }

    int getDownloadingTaskCount() {
        return getDownloadingTasks().size();
    }

    void pauseTask(int index) {
        getTaskAtIndex(index).pause();
        handler.post(notificationUpdater);
    }

    void resumeTask(int index) {
        getTaskAtIndex(index).start(this);
        handler.post(notificationUpdater);
    }

    /**
     * Stops and removes the task; an unfinished task's partial file goes too.
     */
    void deleteTask(int index) {
        DownloadTask task;
        synchronized (tasks) {
            // The task is removed before it is deleted, so the list no longer offers it; the
            // indexes of later tasks shift down by one.
            task = tasks.remove(index);
        }
        task.delete();
        broadcast("task_did_delete", task, null);
        handler.post(notificationUpdater);
    }

    void deleteAllTasks() {
        while (getTaskCount() > 0) {
            // Always index 0, because each delete shifts the rest down. Rising indexes would skip
            // every other task.
            deleteTask(0);
        }
    }

    private ArrayList<DownloadTask> getDownloadingTasks() {
        // A snapshot taken under the lock, so callers can iterate it without holding the lock.
        ArrayList<DownloadTask> list = new ArrayList<>();
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (task.getState() == DownloadTask.State.DOWNLOADING) {
                    list.add(task);
                }
            }
        }
        return list;
    }

    // DownloadTask.Listener, called on the tasks' worker threads --------------------------------

    @Override
    public void taskDidStart(DownloadTask task) {
        broadcast("task_did_start_load", task, null);
        handler.post(notificationUpdater);
    }

    @Override
    public void taskDidFinish(DownloadTask task) {
        // The item is recorded before the finish broadcast, so the history update is broadcast
        // first and receivers of the finish already see the new entry.
        if (task.getHistoryItem() != null) {
            addHistoryItem(task.getHistoryItem());
        }
        broadcast("task_did_finish_load", task, null);
        handler.post(notificationUpdater);
    }

    @Override
    public void taskDidError(DownloadTask task, String errorDescription) {
        broadcast("task_did_error", task, errorDescription);
        handler.post(notificationUpdater);
    }

    // History, newest first; entries are found by value --------------------------------------

    /**
     * Puts the item first; a remote item (no file) with the same restore URL is replaced by it.
     */
    void addHistoryItem(HistoryItem item) {
        synchronized (history) {
            Iterator<HistoryItem> iterator = history.iterator();
            while (iterator.hasNext()) {
                HistoryItem old = iterator.next();
                // Example: adding an item with restore URL U drops a remote entry with U, while
                // local entries with U stay, so repeated downloads each keep their own line.
                if (old.getFilePath() == null && old.getRestoreUrl() != null
                        && old.getRestoreUrl().equals(item.getRestoreUrl())) {
                    iterator.remove();
                }
            }
            // A copy is stored rather than the caller's object, which may be a subclass.
            history.add(0, copy(item, item.getMediaName(), item.getFilePath()));
        }
        historyDidChange();
    }

    ArrayList<HistoryItem> getHistoryItemList() {
        synchronized (history) {
            // A copy, so callers can iterate it without the lock and cannot change the stored
            // history.
            return new ArrayList<>(history);
        }
    }

    void deleteHistoryItem(HistoryItem item) {
        synchronized (history) {
            // ArrayList.remove drops the first entry equal to item by equals.
            history.remove(item);
        }
        historyDidChange();
    }

    void renameHistoryItem(HistoryItem item, String newMediaName, String newFilePath) {
        synchronized (history) {
            int index = history.indexOf(item);
            if (index >= 0) {
                // The entry keeps its position. A missing item changes nothing, but the history is
                // still saved and the change broadcast.
                history.set(index, copy(item, newMediaName, newFilePath));
            }
        }
        historyDidChange();
    }

    void clearHistory() {
        synchronized (history) {
            history.clear();
        }
        historyDidChange();
    }

    /**
     * A plain HistoryItem, so that the saved file holds no subclass of it.
     */
    private static HistoryItem copy(HistoryItem item, String mediaName, String filePath) {
        return new HistoryItem(filePath, mediaName, item.getRestoreUrl(), item.getMediaUrl(), item.getContentType());
    }

    private void historyDidChange() {
        synchronized (history) {
            // Serialized under the history lock so the list cannot change while it is written. The
            // whole list is rewritten each time, and a write failure is only printed while memory
            // keeps the change.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getHistoryFile()))) {
                out.writeObject(history);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent without a task, so it carries no extras.
        broadcast("history_did_updat", null, null);
    }

    @SuppressWarnings("unchecked")
    private void loadHistory() {
        File file = getHistoryFile();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // If reading fails, readObject throws before addAll runs, so the history starts
                // empty and the file stays until the next change overwrites it.
                history.addAll((ArrayList<HistoryItem>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private File getHistoryFile() {
        return new File(getFilesDir(), HISTORY_FILE);
    }

    // Broadcasts and notification --------------------------------------------

    private void broadcast(String event, DownloadTask task, String errorDescription) {
        Intent intent = new Intent(ACTION_PREFIX + event);
        if (task != null) {
            // Receivers get the task's byte count and history item, plus the error text when there
            // is one.
            intent.putExtra("INTENT_DOWNLOADED_SIZE_IN_BYTES", task.getDownloadedBytes());
            intent.putExtra("INTENT_HISTORY_ITEM_KEY", task.getHistoryItem());
        }
        if (errorDescription != null) {
            intent.putExtra("INTENT_ERROR_DESCRIPTION_KEY", errorDescription);
        }
        sendBroadcast(intent);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Shows the first downloading task and the progress of all of them, or cancels the
     * notification when nothing downloads. Runs on the main thread.
     */
    private void updateNotification() {
        // Drops any queued redraw first, so several posts in a row collapse into a single
        // schedule.
        handler.removeCallbacks(notificationUpdater);
        ArrayList<DownloadTask> downloading = getDownloadingTasks();
        NotificationManager manager = getNotificationManager();
        // Returning here also ends the one-second cycle, since nothing is posted again.
        if (downloading.isEmpty() || mainActivityClass == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        long allSize = 0;
        long downloadedSize = 0;
        for (DownloadTask task : downloading) {
            allSize += task.getAllSize();
            downloadedSize += task.getDownloadedSize();
        }
        DownloadTask first = downloading.get(0);
        // Example: three downloading tasks give the first task's file name, its progress text and
        // "  (+2)".
        String text = new File(first.getFilePath()).getName() + "  " + first.getProgressString(this)
                + (downloading.size() > 1 ? "  (+" + (downloading.size() - 1) + ")" : "");

        Intent intent = new Intent(this, mainActivityClass).putExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY", true);
        // FLAG_IMMUTABLE is required from Android 12, and FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Example: 30 MB downloaded of 120 MB in total gives 3000/120 = 25. When every total is 0
        // the bar is drawn indeterminate with progress 0.
        builder.setSmallIcon(appIconId)
                .setContentTitle(appTitle)
                .setContentText(text)
                .setProgress(100, allSize > 0 ? (int) (downloadedSize * 100 / allSize) : 0, allSize == 0)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        manager.notify(NOTIFICATION_ID, builder.build());
        // Posts itself again, so the notification keeps updating each second until nothing is
        // downloading.
        handler.postDelayed(notificationUpdater, NOTIFICATION_INTERVAL);
    }
}
