/*
 * Compile-time constants for the analytics key, support mail, recommended sites, ad unit ids and
 * the two statistics endpoints; nothing here is read from resources or preferences.
 */
package com.draberel.avdownload.common;

/**
 * Configuration preferences for application.
 */
public class Config {

    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    // Support email
    public static final String SUPPORT_EMAIL = "support@mail.example";
    /**
     * The single %s receives the app version string.
     */
    public static final String SUPPORT_EMAIL_SUBJECT = "Android AVDownload (version %s)";

    public static final String[] RECOMMENDED_SITES = {
            "http://baskino.com/",
            "http://ymka.tv/",
            "http://gidonline.club/",
            "http://www.hdkinoteatr.com/",
            "http://kino-dom.org/",
            "http://hdrezka.me/",
            "https://ok.ru/ivideo/video",
    };

    public static final String GOOGLE_AD_BANNER_ID = "YOUR_AD_BANNER_UNIT_ID";
    public static final String GOOGLE_FULLSCREEN_AD_BANNER_ID = "YOUR_FULLSCREEN_AD_UNIT_ID";


    public static final String SEND_MEDIA_STATISTIC_APP = "Android AVDownload";
    /**
     * Two %s slots, filled in order with the app name and the host.
     */
    public static final String SEND_MEDIA_STATISTIC_URL = "http://stats.example/avd/statistic/inc_host_visit_count.php?app=%s&host=%s";

    /**
     * Five %s slots, filled in order with app, url, version, reason and error; ErrorStatistic
     * passes URL-encoded values in exactly that order.
     */
    public static final String SEND_ERROR_LINK_URL = "http://stats.example/avd/error_links/add_link.php?app=%s&url=%s&version=%s&reason=%s&error=%s";
}
