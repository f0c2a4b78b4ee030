package com.draberel.download_manager.tasks;

import android.content.Context;

import com.draberel.download_manager.history.HistoryItem;

import java.io.File;

/**
 * A download that runs on a worker thread of its own. Subclasses do the transfer in download()
 * and stop early when isStopped() answers true. The service hears the outcome through Listener.
 */
public abstract class DownloadTask {
    public enum State { DOWNLOADING, PAUSE, ERROR, COMPLETE }

    public enum Type { FILE, STREAM, STREAM_LIVE }

    /**
     * Called on the task's worker thread.
     */
    public interface Listener {
        void taskDidStart(DownloadTask task);
        void taskDidFinish(DownloadTask task);
        void taskDidError(DownloadTask task, String errorDescription);
    }

    protected final String url;
    private final String filePath;
    private volatile State state = State.PAUSE;
    protected volatile Type type;
    protected volatile int allSize = 0;
    protected volatile int downloadedSize = 0;
    private HistoryItem historyItem = null;
    private Listener listener = null;
    private volatile Thread thread = null;

    protected DownloadTask(String url, String filePath, Type type) {
        this.url = url;
        this.filePath = filePath;
        this.type = type;
    }

    /**
     * Does the transfer, from where an earlier run stopped. Returns when done or when stopped.
     */
    protected abstract void download() throws Exception;

    public abstract String getProgressString(Context context);

    /**
     * Starts or resumes the task on a new worker thread, which first waits for the previous one.
     */
    public synchronized void start(Listener listener) {
        if (state == State.DOWNLOADING || state == State.COMPLETE) {
            return;
        }
        this.listener = listener;
        state = State.DOWNLOADING;
        final Thread previous = thread;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work(previous);
            }
        }, "DownloadTask");
        thread.start();
    }

    public synchronized void pause() {
        if (state == State.DOWNLOADING) {
            state = State.PAUSE;
        }
    }

    /**
     * Stops the task, waits for its worker, and deletes what an unfinished task has written.
     */
    public void delete() {
        Thread worker;
        synchronized (this) {
            pause();
            worker = thread;
        }
        if (worker != null) {
            try {
                worker.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (state != State.COMPLETE) {
            deletePartialFiles();
        }
    }

    protected void deletePartialFiles() {
        new File(filePath).delete();
    }

    /**
     * True once this run should end: the task was paused, or a newer run has started.
     */
    protected boolean isStopped() {
        return state != State.DOWNLOADING || thread != Thread.currentThread();
    }

    private void work(Thread previous) {
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
                return;
            }
        }
        if (isStopped()) {
            return;
        }
        listener.taskDidStart(this);
        try {
            download();
            synchronized (this) {
                if (isStopped()) {
                    return;
                }
                state = State.COMPLETE;
            }
            listener.taskDidFinish(this);
        } catch (Exception e) {
            synchronized (this) {
                if (isStopped()) {
                    return;
                }
                state = State.ERROR;
            }
            String description = e.getMessage() != null ? e.getMessage() : e.toString();
            listener.taskDidError(this, description);
        }
    }

    public State getState() {
        return state;
    }

    public Type getType() {
        return type;
    }

    public int getAllSize() {
        return allSize;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * The bytes written so far, which the error broadcast reports.
     */
    public int getDownloadedBytes() {
        return downloadedSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public HistoryItem getHistoryItem() {
        return historyItem;
    }

    public void setHistoryItem(HistoryItem historyItem) {
        this.historyItem = historyItem;
    }
}
