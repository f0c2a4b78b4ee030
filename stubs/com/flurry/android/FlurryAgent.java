/*
 * Stand-in for the Flurry analytics SDK (the served versions have no init(Context, String)): it
 * keeps the key and logs each event name with android.util.Log instead of sending it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String apiKey;

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, eventName);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, eventName + " " + params);
    }
}
