/*
 * Builds an AlertDialog in code with a name field, an optional quality group and an optional
 * internal-or-SD group. On OK it writes the edited name back into the media item, stores the place
 * choice in Settings and passes the download folder and the chosen quality index to the Delegate.
 * A group that was not shown stays null: the OK handler then uses quality index 0 and leaves the
 * stored place unchanged.
 */
package com.draberel.avdownload.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Settings;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.util.ArrayList;

/**
 * Asks for the name, the quality and the save place of a media before it is downloaded.
 */
public class DownloadDialog {
    public interface Delegate {
        /**
         * qualityItemIndex is a position in mediaItem's quality items, and it is 0 when fewer than
         * two were offered.
         */
        void downloadDialogDidOkClick(String downloadFolder, MediaDetectorItem mediaItem, int qualityItemIndex);
    }

    private final Activity activity;
    private final Delegate delegate;
    private final MediaDetectorItem mediaItem;

    public DownloadDialog(Activity activity, Delegate delegate, MediaDetectorItem mediaItem) {
        this.activity = activity;
        this.delegate = delegate;
        this.mediaItem = mediaItem;
    }

    /**
     * Qualities are offered only when there are two or more, and the save place only when an SD
     * card exists. Cancel does nothing.
     */
    public void show() {
        final Settings settings = Settings.getInstance();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        addTitle(layout, R.string.download_dialog_name);
        final EditText nameEditText = new EditText(activity);
        nameEditText.setText(mediaItem.getName());
        layout.addView(nameEditText);

        ArrayList<String> qualityNames = new ArrayList<>();
        for (MediaDetectorQualityItem qualityItem : mediaItem.getQualityItems()) {
            qualityNames.add(qualityItem.getName());
        }
        // With zero or one quality there is nothing to choose, so no group is added to the layout.
        final RadioGroup qualityGroup = qualityNames.size() < 2 ? null
                : addChoice(layout, R.string.download_dialog_quality, qualityNames, 0);

        RadioGroup placeGroup = null;
        if (settings.isSDCardExists()) {
            ArrayList<String> places = new ArrayList<>();
            places.add(activity.getString(R.string.internal_storage));
            places.add(activity.getString(R.string.sd_card));
            // The preselected button follows the stored setting: index 0 is internal storage and 1
            // is the SD card, matching the order the places were added in.
            placeGroup = addChoice(layout, R.string.download_dialog_save_place, places,
                    settings.isSavePlaceInternalStorage() ? 0 : 1);
        }
        // Copied into a final local so the OK listener can capture it.
        final RadioGroup savePlaceGroup = placeGroup;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.download);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (savePlaceGroup != null) {
                    // Index 0 means internal storage, so choosing the SD card stores false.
                    settings.setSavePlaceInternalStorage(checkedIndex(savePlaceGroup) == 0);
                }
                // The item is changed in place, so the delegate receives the same object carrying
                // the edited name.
                mediaItem.setName(nameEditText.getText().toString());
                int qualityIndex = qualityGroup == null ? 0 : checkedIndex(qualityGroup);
                delegate.downloadDialogDidOkClick(settings.getDownloadFolder(), mediaItem, qualityIndex);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void addTitle(LinearLayout layout, int titleId) {
        TextView title = new TextView(activity);
        title.setText(titleId);
        layout.addView(title);
    }

    /**
     * A titled group of radio buttons, one per item, with the checked one given.
     */
    private RadioGroup addChoice(LinearLayout layout, int titleId, ArrayList<String> items, int checked) {
        addTitle(layout, titleId);
        RadioGroup group = new RadioGroup(activity);
        // One button is added per item, in list order, so a button's child index equals its item's
        // index, which checkedIndex relies on. The preset button is checked only after all the
        // buttons are in the group.
        for (String item : items) {
            RadioButton button = new RadioButton(activity);
            button.setText(item);
            group.addView(button);
        }
        ((RadioButton) group.getChildAt(checked)).setChecked(true);
        layout.addView(group);
        return group;
    }

    private static int checkedIndex(RadioGroup group) {
        // Maps the checked button's id back to its position. With nothing checked the id is -1,
        // findViewById returns null and indexOfChild gives -1.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }
}
