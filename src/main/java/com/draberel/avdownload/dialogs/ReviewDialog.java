/*
 * Asks for a store review on every fifth call until the user accepts. Each call raises a stored
 * counter, and when it reaches the limit the counter is reset to zero and the prompt is shown.
 */
package com.draberel.avdownload.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draberel.android_tools.MarketTools;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Settings;

public class ReviewDialog {
    private static final int ALERT_COUNT = 5;
    public static void show(Context context) {
        if (!Settings.getInstance().getReviewAdded()) {
            boolean showAlertFlag;
            // Trace: a stored 3 becomes 4, which is below 5, so 4 is saved and no dialog appears.
            // A stored 4 becomes 5, so 0 is saved and the dialog appears. Once the review is
            // added, the counter stops changing.
            int count = Settings.getInstance().getDownloadMediaCount() + 1;

            if (count >= ALERT_COUNT) {
                showAlertFlag = true;
                count = 0;
            } else {
                showAlertFlag = false;
            }

            Settings.getInstance().setDownloadMediaCount(count);

            if (showAlertFlag) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                dlgAlert.setTitle(context.getString(R.string.review_title));
                dlgAlert.setMessage(context.getString(R.string.review_msg));
                // "No" only closes the dialog; the counter is already reset, so the next prompt
                // comes five calls later.
                dlgAlert.setNegativeButton(R.string.review_no, null);
                dlgAlert.setPositiveButton(R.string.review_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store page opens, so the prompt is never
                        // shown again after "Yes".
                        Settings.getInstance().setReviewAdded();
                        String appId = context.getApplicationContext().getPackageName();
                        MarketTools.openAppPageInPlayStore(context, appId);
                    }
                });
                // The prompt cannot be dismissed without choosing one of its two buttons.
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        }
    }
}
