/*
 * Two helpers on URLs. One pulls the extension from a URL's last path segment, using indexOfAny to
 * find where the query or fragment starts. The other shows a chooser for viewing a URI, built from
 * the resolved activities minus the excluded packages.
 */
package com.draberel.android_tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * URL helpers.
 */
public class UrlTools {

    /**
     * The extension of the URL's last path segment, query and fragment ignored, "" when none.
     */
    public static String getFileNameExtensionFromUrl(String url) {
        String path = url;
        int cut = indexOfAny(path, "?#");
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        // lastIndexOf gives -1 when there is no slash, so adding one keeps the whole string.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Offers ACTION_VIEW of the uri to every app but the listed packages; nothing happens when no
     * other app can open it.
     */
    public static void openUriInOtherAppExceptAppList(Uri uri, ArrayList<String> exceptPackageNames, Context context) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(viewIntent, 0);
        ArrayList<Intent> targets = new ArrayList<>();
        for (ResolveInfo info : infos) {
            // The match is on package name, so every activity of an excluded package is left out.
            if (!exceptPackageNames.contains(info.activityInfo.packageName)) {
                Intent target = new Intent(Intent.ACTION_VIEW, uri);
                target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                targets.add(target);
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        // The first target becomes the chooser's main intent and the rest go in as extra initial
        // intents, so each remaining activity appears once.
        Intent chooser = Intent.createChooser(targets.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
