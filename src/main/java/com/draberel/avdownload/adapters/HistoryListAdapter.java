/*
 * Shows saved history entries, each with a name, a restore URL and one button. A local entry is
 * played, and a remote one is handed to the main activity's media detector dialog for download.
 * The entry list is a snapshot taken by updateData at construction and again whenever a caller
 * invokes it. getCount, getItem and getView read only that snapshot, so new history appears only
 * after updateData and a redraw. The context must be a MainActivity, since the click callbacks
 * cast it to reach the dialog.
 */
package com.draberel.avdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Analytics;
import com.draberel.avdownload.logic.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

import java.util.ArrayList;

/**
 * Adapter for History fragment.
 */
public class HistoryListAdapter extends BaseAdapter {

    /**
     * Replaced as a whole by updateData; this class never edits the list in place.
     */
    private ArrayList<HistoryItem> itemList;
    private Context context;
    private LayoutInflater inflater;

    public HistoryListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        updateData();
    }

    /**
     * Synchronized on the adapter, but the readers below are not, so they see whichever list was
     * assigned last.
     */
    public synchronized void updateData() {
        if (DownloadManagerInstance.getInstance() != null) {
            itemList = DownloadManagerInstance.getInstance().getHistoryItemList();
        } else {
            // Without a manager an empty list keeps getCount at 0 instead of failing on null.
            itemList = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        if (cellView == null) {
            cellView = inflater.inflate(R.layout.history_cell, parent, false);
        }
        // Guards against a position past the end of the snapshot; such a row is returned without
        // its fields or button being set.
        if (position < itemList.size()) {
            // Each bind wraps the stored item in a new ActionHistoryItem; nothing is cached
            // between redraws.
            final ActionHistoryItem item = getHistoryItem(position);
            final ImageButton button = (ImageButton) cellView.findViewById(R.id.buttonPlayHistoryItem);
            if (item.isLocal()) {
                button.setImageResource(R.drawable.ic_play);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("History item: play");
                        item.open(context, new ActionHistoryItem.ActionHistoryItemOpenListener() {
                            @Override
                            public void actionHistoryItemOpenDidFinish(ActionHistoryItem.OPEN_RESULT result) {
                                // A missing local file removes the entry from the manager's
                                // history, though this adapter's snapshot keeps it until
                                // updateData runs; a remote error asks the dialog to refresh and
                                // play the restore URL.
                                if (result == ActionHistoryItem.OPEN_RESULT.LOCAL_FILE_NOT_FOUND) {
                                    if (DownloadManagerInstance.getInstance() != null) {
                                        DownloadManagerInstance.getInstance().deleteHistoryItem(item);
                                    }
                                } else if (result == ActionHistoryItem.OPEN_RESULT.REMOTE_ERROR) {
                                    ((MainActivity) context).getMediaDetectorDialog().updateAndPlay(item.getRestoreUrl());
                                }
                            }
                        });
                    }
                });
            } else {
                button.setImageResource(R.drawable.ic_download);
                // Non-local entries start a download of the restore URL through the main
                // activity's dialog.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("History item: download");
                        ((MainActivity) context).getMediaDetectorDialog().download(item.getRestoreUrl());
                    }
                });
            }

            TextView name = (TextView) cellView.findViewById(R.id.historyItemName);
            name.setText(item.getMediaName());

            TextView url = (TextView) cellView.findViewById(R.id.historyItemUrl);
            url.setText(item.getRestoreUrl());
        }
        return cellView;
    }

    private ActionHistoryItem getHistoryItem(int position) {
        HistoryItem historyItem = (HistoryItem) getItem(position);
        return ActionHistoryItem.create(historyItem);
    }

}
