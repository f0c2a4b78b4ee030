package com.draberel.avdownload.logic;

import android.content.Context;
import android.net.Uri;

import com.draberel.avdownload.R;

/**
 * Refuses the hosts whose media the app must not download. init must be called first.
 */
public class CheckBannedHosts {
    private static final CheckBannedHosts ourInstance = new CheckBannedHosts();

    private String[] bannedHosts = new String[0];
    private String banMessage = null;

    public static CheckBannedHosts getInstance() {
        return ourInstance;
    }

    private CheckBannedHosts() {
    }

    public void init(Context context) {
        bannedHosts = context.getResources().getStringArray(R.array.banned_hosts);
        banMessage = context.getString(R.string.banned_host_msg);
    }

    /**
     * The message to show when the URL's host is a banned host or a subdomain of one, else null.
     */
    public String checkUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host != null) {
            host = host.toLowerCase();
            for (String bannedHost : bannedHosts) {
                if (host.equals(bannedHost) || host.endsWith("." + bannedHost)) {
                    return banMessage;
                }
            }
        }
        return null;
    }
}
