package com.draberel.avdownload.common;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Analytics utils.
 */
public class Analytics {

    /**
     * Init analytics engine.
     *
     * @param context context of application
     */
    public static void init(Context context) {
        // Must run before events are logged, using the API key from Config.
        FlurryAgent.init(context, Config.FLURRY_API_KEY);
    }

    /**
     * Log event name.
     *
     * @param eventName name of event
     **/
    public static void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    /**
     * Same as logEvent, with string parameters attached to the event.
     */
    public static void logEvent(String eventName, Map<String,String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

}
