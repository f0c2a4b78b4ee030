package com.draberel.download_manager.tasks.m3u8;

/**
 * One variant stream of an HLS master playlist.
 */
public class MainListInfoItem {
    private final String url;
    private final String resolution;
    private final int bandwidth;

    public MainListInfoItem(String url, String resolution, int bandwidth) {
        this.url = url;
        this.resolution = resolution;
        this.bandwidth = bandwidth;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The RESOLUTION attribute, e.g. "1280x720", or null when the playlist has none.
     */
    public String getResolution() {
        return resolution;
    }

    public int getBandwidth() {
        return bandwidth;
    }
}
