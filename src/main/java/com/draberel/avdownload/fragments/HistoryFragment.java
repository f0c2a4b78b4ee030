/*
 * Lists history items through HistoryListAdapter, and shows an empty-state text instead when the
 * download manager has no history or no instance. A tap opens the item. A long press offers play,
 * rename and delete, plus update link for items that are not local. When an open attempt finishes,
 * a missing local file removes the entry, and a remote error asks the media detector dialog to
 * refresh the link and play. Renaming moves the file on disk, keeping its extension, and then
 * records the new name and path in the manager. reload re-reads the adapter data and recomputes
 * which of the list and the empty text is shown.
 */
package com.draberel.avdownload.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.draberel.android_tools.FileTools;
import com.draberel.avdownload.MainActivity;
import com.draberel.avdownload.R;
import com.draberel.avdownload.adapters.HistoryListAdapter;
import com.draberel.avdownload.common.Analytics;
import com.draberel.avdownload.logic.ActionHistoryItem;
import com.draberel.avdownload.logic.FileOperations;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

import java.io.File;

public class HistoryFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private Activity activity = null;

    private HistoryListAdapter adapter = null;

    private ListView listView = null;
    private View emptyTextView = null;

    public HistoryFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // Shown in place of the list whenever there is no history to display.
        emptyTextView = rootView.findViewById(R.id.historyEmptyTextView);
        listView = (ListView) rootView.findViewById(R.id.historyListView);
        adapter = new HistoryListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        // Sets the first visibility state here; later changes are applied by reload.
        updateViewVisibility();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The order matters: the adapter re-reads its data, then the list is told to rebuild, and only
     * then is visibility worked out from the manager's current count.
     */
    public void reload() {
        adapter.updateData();
        adapter.notifyDataSetChanged();
        updateViewVisibility();
    }

    /**
     * Shows nothing without a manager instance. Otherwise it asks for confirmation under the first
     * tab's title, and Yes clears the manager's history.
     */
    public void clear() {
        if (DownloadManagerInstance.getInstance() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setTitle(activity.getResources().getStringArray(R.array.tabs)[0])
                    .setMessage(activity.getString(R.string.clear_dialog))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(android.R.string.yes),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DownloadManagerInstance.getInstance().clearHistory();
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

    /**
     * The list is visible only when a manager exists and has at least one history item. For
     * example, 0 items gives the list GONE and the empty text VISIBLE.
     */
    private void updateViewVisibility() {
        if (    DownloadManagerInstance.getInstance() != null &&
                DownloadManagerInstance.getInstance().getHistoryItemList().size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void playItemAtPosition(int position) {
        // The item comes from the list's adapter, so here the position indexes the adapter's data
        // rather than a manager index.
        final HistoryItem historyItem = (HistoryItem) listView.getItemAtPosition(position);

        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);
        actionHistoryItem.open(activity, new ActionHistoryItem.ActionHistoryItemOpenListener() {
            @Override
            public void actionHistoryItemOpenDidFinish(ActionHistoryItem.OPEN_RESULT result) {
                // Only these two results trigger follow-up work: a missing local file drops the
                // stale entry, and a remote error refreshes the link from the restore URL and
                // plays it. Every other result is ignored.
                if (result == ActionHistoryItem.OPEN_RESULT.LOCAL_FILE_NOT_FOUND) {
                    if (DownloadManagerInstance.getInstance() != null) {
                        DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
                    }
                } else if (result == ActionHistoryItem.OPEN_RESULT.REMOTE_ERROR) {
                    ((MainActivity) activity).getMediaDetectorDialog().updateAndPlay(historyItem.getRestoreUrl());
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Analytics.logEvent("History item: play");
        playItemAtPosition(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        final HistoryItem historyItem = (HistoryItem)listView.getItemAtPosition(position);
        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);

        String[] menu;

        // Local items get three entries, so index 3 (update link) can only be chosen for items
        // that are not local.
        if (actionHistoryItem.isLocal()) {
            menu = new String[]{
                    activity.getString(R.string.play),
                    activity.getString(R.string.rename),
                    activity.getString(R.string.delete)};
        } else {
            menu = new String[]{
                    activity.getString(R.string.play),
                    activity.getString(R.string.rename),
                    activity.getString(R.string.delete),
                    activity.getString(R.string.update_link)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(historyItem.getMediaName());

        builder.setCancelable(true);
        builder.setItems(menu,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Each case number matches its entry's position in the menu arrays built above.
                switch (item) {
                    case 0:
                        Analytics.logEvent("History item: play");
                        playItemAtPosition(position);
                        break;
                    case 1:
                        Analytics.logEvent("History item: rename");
                        showRenameDialog(historyItem);
                        break;
                    case 2:
                        Analytics.logEvent("History item: delete");
                        if (DownloadManagerInstance.getInstance() != null) {
                            DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
                        }
                        break;
                    case 3:
                        Analytics.logEvent("History item: update link");
                        ((MainActivity) activity).getMediaDetectorDialog().update(historyItem.getRestoreUrl());
                        break;
                }
            }
        });
        builder.show();

        return true;
    }

    private void showRenameDialog(final HistoryItem historyItem) {
        // If the file is already gone, the user is told and the entry is removed instead of
        // offering a rename. Otherwise the edit box is prefilled with the current media name.
        final File f = new File(historyItem.getFilePath());
        if (!f.exists()) {
            showMessageBox(R.string.file_was_deleted);

            if (DownloadManagerInstance.getInstance() != null) {
                DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
            }
        } else {
            final EditText editText = new EditText(activity);
            editText.setText(historyItem.getMediaName());

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rename);
            builder.setCancelable(false);
            builder.setView(editText);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newName = editText.getText().toString();
                    renameItem(historyItem, newName);
                }
            });

            // A null listener means Cancel just closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);

            // The dialog is created before it is shown so its window can be asked to bring up the
            // soft keyboard together with it.
            final AlertDialog alertDialog = builder.create();

            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            alertDialog.show();
        }
    }

    /**
     * Steps: a blank name, or one equal to the current name after trimming and ignoring case (for
     * example "Song" versus " song "), is dropped silently. Then the file must still exist and
     * have a parent directory. The history entry is updated only after the disk rename succeeds,
     * so a failed rename leaves it untouched.
     */
    private void renameItem(final HistoryItem historyItem, final String newMediaName) {

        if (newMediaName == null || newMediaName.trim().length() == 0) {
            return;
        }

        if (historyItem.getMediaName().toLowerCase().equals(newMediaName.trim().toLowerCase())) {
            return;
        }

        File f = new File(historyItem.getFilePath());
        if (!f.exists()) {
            showMessageBox(R.string.file_was_deleted);
            return;
        }

        String dirPath = f.getParent();
        if (dirPath == null) {
            showMessageBox(R.string.file_rename_error);
            return;
        }

        String oldMediaName = f.getName();
        // The extension is taken from the existing file name so the renamed file keeps it.
        String extension = FileTools.getExtensionFromFileName(oldMediaName);

        // Builds the target File in the same directory from the new name and the old extension.
        File newFile = FileOperations.getValidFile(dirPath, newMediaName, extension);

        boolean res = f.renameTo(newFile);
        if (!res) {
            showMessageBox(R.string.file_rename_error);
            return;
        }

        if (DownloadManagerInstance.getInstance() != null) {
            DownloadManagerInstance.getInstance().renameHistoryItem(
                historyItem, newMediaName, newFile.getAbsolutePath());
        }
    }

    /**
     * Plain message dialog with a single OK button that only closes it.
     */
    private void showMessageBox(int messageResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(messageResourceId);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }
}
