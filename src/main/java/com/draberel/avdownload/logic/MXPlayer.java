package com.draberel.avdownload.logic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.draberel.android_tools.MarketTools;

/**
 * Plays HLS streams in MX Player, which the app relies on for them.
 */
public class MXPlayer {
    private static final String FREE_PACKAGE = "com.mxtech.videoplayer.ad";
    private static final String PRO_PACKAGE = "com.mxtech.videoplayer.pro";

    /**
     * Opens the uri in the installed player, pro first; with none installed, opens the free
     * player's store page.
     */
    public static void openUriInPlayer(Uri uri, Activity activity) {
        for (String packageName : new String[]{PRO_PACKAGE, FREE_PACKAGE}) {
            try {
                activity.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/x-mpegURL");
            activity.startActivity(intent.setPackage(packageName));
            return;
        }
        MarketTools.openAppPageInPlayStore(activity, FREE_PACKAGE);
    }
}
