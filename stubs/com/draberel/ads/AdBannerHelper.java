/*
 * Stand-in for the ad service, which is not rebuilt: banners are empty views that show nothing.
 * It always answers that a full-screen banner is due, so that the app's own banner code runs.
 */
package com.draberel.ads;

import android.app.Activity;

public class AdBannerHelper {

    public static AdBanner createBanner(Activity activity, String unitId) {
        return new AdBanner(activity);
    }

    public static AdBanner createFullScreenBanner(Activity activity, String unitId) {
        return new AdBanner(activity);
    }

    public static boolean isTimeToShowFullScreenBanner(Activity activity) {
        return true;
    }
}
