/*
 * Shows the shared download manager's task list and redraws it once a second while the fragment is
 * started, so progress stays current. A tap opens the task's media remotely while it is
 * downloading or paused, or locally once it is complete. A long press offers a two-entry menu:
 * pause, resume or retry, plus delete. clear removes every task after a confirmation dialog. List
 * positions go straight to the download manager as task indices, so adapter rows and manager
 * indices must stay in the same order.
 */
package com.draberel.avdownload.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draberel.avdownload.R;
import com.draberel.avdownload.adapters.DownloadsAdapter;
import com.draberel.avdownload.common.Analytics;
import com.draberel.avdownload.logic.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadsFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Redraw period in milliseconds. The timer fires once straight away, then every 1000 ms.
     */
    private static final long UPDATE_TIMER_INTERVAL = 1000L;

    private Activity activity = null;
    private ListView listView = null;
    /**
     * Created on the main thread in onCreateView, so runnables posted to it run there. The timer's
     * background thread uses it to reach the views.
     */
    private Handler uiHandler;

    private DownloadsAdapter adapter = null;
    private Timer updateTimer = null;

    public DownloadsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        activity = getActivity();

        uiHandler = new Handler();

        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        listView = (ListView) rootView.findViewById(R.id.downloadsListView);
        adapter = new DownloadsAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Periodically redraw the list to show download progress
        updateTimer = new Timer();
        // Timer runs its task on its own background thread, starting with a delay of 0 and then
        // repeating at UPDATE_TIMER_INTERVAL.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The redraw is posted rather than called directly because Android views may only
                // be touched from the thread that created them, not from the timer thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            // invalidateViews rebuilds the visible rows without signalling a data
                            // change, which is enough when only progress values have moved.
                            listView.invalidateViews();
                        }
                    }
                });
            }
        }, 0, UPDATE_TIMER_INTERVAL);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart makes a new timer, so this one ends with the screen.
        updateTimer.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the manager's task index.
        final DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(position);

        if (task.getHistoryItem() != null) {
            Analytics.logEvent("Downloading task: play");

            ActionHistoryItem item = ActionHistoryItem.create(task.getHistoryItem());
            // A tap does nothing in any other state, such as ERROR.
            switch (task.getState()) {
                case DOWNLOADING:
                case PAUSE:
                    item.openRemote(activity);
                    break;
                case COMPLETE:
                    item.openLocal(activity);
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        final DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(position);

        if (task != null) {

            // Each menu has two entries: index 0 is the state-dependent action and index 1 is
            // delete, which matches how the click listener below reads the index.
            String[] download_menu = {activity.getString(R.string.pause), activity.getString(R.string.delete)};
            String[] pause_menu = {activity.getString(R.string.resume), activity.getString(R.string.delete)};
            String[] error_menu = {activity.getString(R.string.download), activity.getString(R.string.delete)};

            String[] menu;
            switch (task.getState()) {
                case DOWNLOADING:
                    menu = download_menu;
                    break;
                case PAUSE:
                    menu = pause_menu;
                    break;
                case ERROR:
                    menu = error_menu;
                    break;
                // Any other state, such as COMPLETE, gets no menu, but the press is still
                // consumed.
                default:
                    return true;
            }

            String fileName =  new File(task.getFilePath()).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(fileName);

            builder.setCancelable(true);
            builder.setItems(menu,  new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                   if (item == 0) {
                       // The state is read again when the entry is chosen, not when the menu was
                       // built. If the task has moved on to COMPLETE in the meantime, entry 0 does
                       // nothing.
                       switch (task.getState()) {
                           case DOWNLOADING:
                               Analytics.logEvent("Downloading task: pause");
                               DownloadManagerInstance.getInstance().pauseTask(position);
                               break;
                           case PAUSE:
                           case ERROR:
                               Analytics.logEvent("Downloading task: resume/download");
                               DownloadManagerInstance.getInstance().resumeTask(position);
                               break;
                       }
                   } else if (item == 1) {
                       Analytics.logEvent("Downloading task: delete");
                       DownloadManagerInstance.getInstance().deleteTask(position);
                   }

                   // Redraws right away instead of waiting up to a second for the next timer tick.
                   listView.invalidateViews();

               }
            });
            builder.show();
        }

        // Returning true marks the long press as handled, so onItemClick is not fired for the same
        // touch.
        return true;
    }

    /**
     * Confirmation dialog titled with the third entry of the tabs array. It can't be dismissed
     * without choosing. Yes deletes every task and refreshes the list; No only closes the dialog.
     */
    public void clear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(activity.getResources().getStringArray(R.array.tabs)[2])
                .setMessage(activity.getString(R.string.clear_dialog))
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (DownloadManagerInstance.getInstance() != null) {
                            DownloadManagerInstance.getInstance().deleteAllTasks();
                        }
                        // notifyDataSetChanged is needed here instead of invalidateViews because
                        // the row count changes, not just the row contents.
                        adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
}
