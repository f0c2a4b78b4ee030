package com.draberel.android_tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the running app.
 */
public class AppTools {

    /**
     * The version name, or null when the package manager does not know it.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
