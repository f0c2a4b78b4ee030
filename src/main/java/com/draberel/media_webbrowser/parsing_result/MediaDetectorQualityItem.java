package com.draberel.media_webbrowser.parsing_result;

/**
 * One quality (source) of a detected media: its URL and the name shown to the user.
 */
public class MediaDetectorQualityItem {
    private final String url;
    private final String name;

    public MediaDetectorQualityItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
