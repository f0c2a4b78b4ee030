/*
 * Keeps one static instance that owns a ServiceConnection. initInstance binds it,
 * onServiceConnected stores the DownloadService and tells the delegate, and freeInstance unbinds.
 * Every forwarding method tests the service field first, so calls made before the connection
 * arrives, or after a disconnect, are dropped or answered with 0, null or an empty list.
 */
package com.draberel.download_manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;

import java.util.ArrayList;

/**
 * The screens' way to the download service: a singleton bound to it. Until the service is
 * connected, every call answers empty and changes nothing. Tasks are addressed by their index in
 * the order they were added.
 */
public class DownloadManagerInstance {
    public interface DownloadManagerInstanceDelegate {
        void downloadManagerInstanceOnServiceConnected();
    }

    /**
     * Null before initInstance and after freeInstance; getInstance returns it as it is, so callers
     * must check for null.
     */
    private static DownloadManagerInstance instance = null;

    /**
     * The service is bound through this context, so the same context is used to unbind it.
     */
    private final Context context;
    private final ServiceConnection connection;
    /**
     * Set only in onServiceConnected, and cleared on disconnect or in freeInstance.
     */
    private DownloadService service = null;

    private DownloadManagerInstance(Context context, final DownloadManagerInstanceDelegate delegate) {
        this.context = context;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only for a service whose onBind returns
                // DownloadService.LocalBinder, which is an in-process binder.
                service = ((DownloadService.LocalBinder) binder).getService();
                delegate.downloadManagerInstanceOnServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
    }

    /**
     * Makes the singleton and binds it to the service of serviceClass; the delegate hears when the
     * service is connected.
     */
    public static void initInstance(Context context, DownloadManagerInstanceDelegate delegate, Class serviceClass) {
        // Any earlier binding is released first, so initialising again never leaves two
        // connections bound.
        freeInstance();
        instance = new DownloadManagerInstance(context, delegate);
        // BIND_AUTO_CREATE creates the service when it is not running. The delegate is called
        // later through the connection, never before this returns.
        context.bindService(new Intent(context, serviceClass), instance.connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds from the service and drops the singleton.
     */
    public static void freeInstance() {
        if (instance != null) {
            instance.context.unbindService(instance.connection);
            // Cleared by hand because unbindService does not trigger onServiceDisconnected.
            instance.service = null;
            instance = null;
        }
    }

    public static DownloadManagerInstance getInstance() {
        return instance;
    }

    public void addTask(DownloadTask task) {
        if (service != null) {
            service.addTask(task);
        }
    }

    public int getTaskCount() {
        return service == null ? 0 : service.getTaskCount();
    }

    public DownloadTask getTaskAtIndex(int index) {
        // index is a position in the service's task list, so once connected an index outside the
        // list throws.
        return service == null ? null : service.getTaskAtIndex(index);
    }

    public int getDownloadingTaskCount() {
        return service == null ? 0 : service.getDownloadingTaskCount();
    }

    public void pauseTask(int index) {
        if (service != null) {
            service.pauseTask(index);
        }
    }

    public void resumeTask(int index) {
        if (service != null) {
            service.resumeTask(index);
        }
    }

    public void deleteTask(int index) {
        if (service != null) {
            service.deleteTask(index);
        }
    }

    public void deleteAllTasks() {
        if (service != null) {
            service.deleteAllTasks();
        }
    }

    public void addHistoryItem(HistoryItem item) {
        if (service != null) {
            service.addHistoryItem(item);
        }
    }

    public ArrayList<HistoryItem> getHistoryItemList() {
        // Returns a new empty list on each call while disconnected. Once connected it returns the
        // service's copy, so changing the list leaves the history untouched.
        return service == null ? new ArrayList<HistoryItem>() : service.getHistoryItemList();
    }

    public void deleteHistoryItem(HistoryItem item) {
        if (service != null) {
            service.deleteHistoryItem(item);
        }
    }

    public void clearHistory() {
        if (service != null) {
            service.clearHistory();
        }
    }

    /**
     * The service finds the entry by equality and swaps in a copy carrying the new name and path.
     */
    public void renameHistoryItem(HistoryItem item, String newMediaName, String newFilePath) {
        if (service != null) {
            service.renameHistoryItem(item, newMediaName, newFilePath);
        }
    }
}
