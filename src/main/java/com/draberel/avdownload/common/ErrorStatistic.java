/*
 * Reports a failed media link to the error statistics endpoint as one fire-and-forget request
 * built from Config.SEND_ERROR_LINK_URL and the app's version name.
 */
package com.draberel.avdownload.common;

import android.content.Context;

import com.draberel.android_tools.AppTools;
import com.draberel.android_tools.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ErrorStatistic {

    public static void sendErrorStatistic(Context context, String errorUrl, String reason, String error) {
        // Nothing is sent without a link, or when the version name can't be read; a null error is
        // sent as empty text.
        if (errorUrl == null) {
            return;
        }
        if (error == null) {
            error = "";
        }
        String version = AppTools.getAppVersionName(context);
        if (version == null) {
            return;
        }

        // Each value is URL-encoded so characters such as & or ? inside the link don't split the
        // query; e.g. "a b&c" becomes "a+b%26c".
        try {
            String app = URLEncoder.encode(Config.SEND_MEDIA_STATISTIC_APP, "utf-8");
            String eUrl = URLEncoder.encode(errorUrl, "utf-8");
            String eReason = URLEncoder.encode(reason, "utf-8");
            String eVersion = URLEncoder.encode(version, "utf-8");
            String eError = URLEncoder.encode(error, "utf-8");

            String requestUrl = String.format(Config.SEND_ERROR_LINK_URL, app, eUrl, eVersion, eReason, eError);
            HttpRequest httpRequest = new HttpRequest(requestUrl);
            // Sent asynchronously with no callback, so the outcome is not observed here.
            httpRequest.sendAsynchronously(null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
