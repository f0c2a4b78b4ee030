/*
 * Binds each task held by the download manager singleton to a list row showing file name, progress
 * bar, progress text and one action button. Count and items are read from the manager on every
 * call rather than cached, so a redraw shows whatever the manager holds at that moment. The
 * button's icon and its click action both follow the task state: a downloading task is paused, a
 * paused or failed task is resumed, and a complete task is deleted. The click handler swaps the
 * icon at once, and getView sets it again from the state on the next redraw.
 */
package com.draberel.avdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Analytics;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;

/**
 * Adapter for Downloads fragment.
 */
public class DownloadsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    public DownloadsAdapter(Context ctx) {
        context = ctx;
        // The inflater is fetched once from the context and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Returns 0 while the manager singleton has not been created, so the list shows empty
        // instead of querying a null manager.
        return DownloadManagerInstance.getInstance() == null ? 0 : DownloadManagerInstance.getInstance().getTaskCount();
    }

    @Override
    public Object getItem(int i) {
        return DownloadManagerInstance.getInstance().getTaskAtIndex(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so an id names a slot in the manager's list, not a
        // particular task.
        return i;
    }

    @Override
    public View getView(final int position, View cellView, ViewGroup parent) {
        // Recycled rows are reused as they are; every widget below, the click listener included,
        // is reset for the current task.
        if (cellView == null) {
            cellView = inflater.inflate(R.layout.downloads_cell, parent, false);
        }

        final DownloadTask task = getTask(position);

        final ImageButton button = (ImageButton) cellView.findViewById(R.id.buttonDownload);
        // The listener captures this row's task and position; the manager calls are index-based,
        // so the position must still match the manager's order when the click arrives.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (task.getState() == DownloadTask.State.DOWNLOADING) {
                    Analytics.logEvent("Downloading task: pause");
                    DownloadManagerInstance.getInstance().pauseTask(position);
                    button.setImageResource(R.drawable.ic_play);
                } else if (task.getState() == DownloadTask.State.PAUSE || task.getState() == DownloadTask.State.ERROR) {
                    Analytics.logEvent("Downloading task: resume/download");
                    DownloadManagerInstance.getInstance().resumeTask(position);
                    button.setImageResource(R.drawable.ic_pause);
                } else if (task.getState() == DownloadTask.State.COMPLETE) {
                    Analytics.logEvent("Downloading task: delete");
                    DownloadManagerInstance.getInstance().deleteTask(position);
                }
            }
        });

        final ProgressBar progressBar = (ProgressBar) cellView.findViewById(R.id.progressBarDownloading);
        // Max is the total size and progress the downloaded size, e.g. 200 of 1000 fills a fifth
        // of the bar.
        progressBar.setMax(task.getAllSize());
        progressBar.setProgress(task.getDownloadedSize());

        TextView progressTextView = (TextView) cellView.findViewById(R.id.textViewDownloading);
        progressTextView.setText(task.getProgressString(context));

        TextView fileNameTextView = (TextView) cellView.findViewById(R.id.textViewFileName);
        // Only the last path segment is shown, e.g. "/sdcard/Download/clip.mp4" shows "clip.mp4".
        fileNameTextView.setText(new File(task.getFilePath()).getName());

        // Errored and complete rows hide the progress bar, while downloading and paused rows keep
        // it visible.
        if (task.getState() == DownloadTask.State.DOWNLOADING) {
            progressBar.setVisibility(View.VISIBLE);
            // Live streams show a stop icon instead of pause, although a click on them still calls
            // pauseTask.
            if (task.getType() == DownloadTask.Type.STREAM_LIVE) {
                button.setImageResource(R.drawable.ic_stop);
            } else {
                button.setImageResource(R.drawable.ic_pause);
            }
        } else if (task.getState() == DownloadTask.State.ERROR) {
            progressBar.setVisibility(View.GONE);
            button.setImageResource(R.drawable.ic_play);
        } else if (task.getState() == DownloadTask.State.PAUSE) {
            progressBar.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.ic_play);
        } else if (task.getState() == DownloadTask.State.COMPLETE) {
            progressBar.setVisibility(View.GONE);
            button.setImageResource(R.drawable.ic_delete);
        }

        return cellView;
    }

    private DownloadTask getTask(int position) {
        return (DownloadTask) getItem(position);
    }

}
