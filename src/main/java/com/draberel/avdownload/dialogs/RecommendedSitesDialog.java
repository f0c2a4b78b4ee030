/*
 * Lists the configured recommended sites. Tapping one opens that URL in another installed app,
 * never in this app's own package or in a fixed set of related package IDs.
 */
package com.draberel.avdownload.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.draberel.android_tools.AppTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Config;

import java.util.ArrayList;

public class RecommendedSitesDialog {
    /**
     * Package IDs that are excluded as handlers for the opened link, along with the running app's
     * own package.
     */
    private static final String[] exceptApplications = {"com.avd_apps.avdownloader", "com.draberel.avd", "com.draberel.avdownloader.pro"};

    /**
     * The same array supplies both the labels and the URLs, so the tapped index maps directly to
     * the site to open.
     */
    public static void show(final Context context) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(context.getString(R.string.action_recommended_sites));
        dlgAlert.setItems(Config.RECOMMENDED_SITES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Uri uri = Uri.parse(Config.RECOMMENDED_SITES[item]);
                openUri(uri, context);
            }
        });
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    /**
     * Builds the exclusion list with the current package first, followed by the fixed IDs, and
     * then lets UrlTools pick any other app for the URI.
     */
    private static void openUri(Uri uri, Context context) {
        ArrayList<String> exceptAppPackageNameList = new ArrayList<>();
        exceptAppPackageNameList.add(AppTools.getAppPackageName(context));
        for(String appId : exceptApplications){
            exceptAppPackageNameList.add(appId);
        }
        UrlTools.openUriInOtherAppExceptAppList(uri, exceptAppPackageNameList, context);
    }
}
