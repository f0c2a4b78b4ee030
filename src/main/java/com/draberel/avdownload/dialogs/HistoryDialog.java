package com.draberel.avdownload.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Settings;

/**
 * Messages about playing what was downloaded.
 */
public class HistoryDialog {
    private static final int M3U8_MESSAGE_SHOW_COUNT = 3;

    /**
     * Tells that saved streams play in MX Player. Shown the first three times only.
     */
    public static void showM3u8PlayerMessage(Activity activity) {
        int num = Settings.getInstance().getPlayDownloadedStreamVideoAlertNum();
        if (num < M3U8_MESSAGE_SHOW_COUNT && !activity.isFinishing()) {
            Settings.getInstance().setPlayDownloadedStreamVideoAlertNum(num + 1);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(activity.getString(R.string.m3u8_player_msg));
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }
}
