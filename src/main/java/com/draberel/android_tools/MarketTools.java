/*
 * Opens an app's store page through the market: scheme, and falls back to the web address when no
 * installed app handles that scheme.
 */
package com.draberel.android_tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store helpers.
 */
public class MarketTools {

    /**
     * Opens the app's page in the store app, else in the browser.
     */
    public static void openAppPageInPlayStore(Context context, String appId) {
        try {
            startView(context, "market://details?id=" + appId);
        } catch (ActivityNotFoundException e) {
            // Reached only when nothing resolves the market: URL. If the web URL has no handler
            // either, ActivityNotFoundException propagates to the caller.
            startView(context, "https://play.google.com/store/apps/details?id=" + appId);
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A Context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
        // is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
