/*
 * Holds one media entry found on a page: a content type fixed at construction, plus a name, a
 * restore URL and a list of quality items that setters can replace. The playable URL is not
 * stored; it is read from the quality list each time.
 */
package com.draberel.media_webbrowser.parsing_result;

import java.util.ArrayList;

/**
 * One media found on a page, with its qualities. The media URL is the first quality's URL.
 */
public class MediaDetectorItem {
    public enum ContentType { MEDIA }

    private final ContentType contentType;
    private String name;
    private String restoreURL;
    /**
     * The list is returned and replaced as the same object, so changes a caller makes to it show
     * up in getMediaUrl.
     */
    private ArrayList<MediaDetectorQualityItem> qualityItems;

    public MediaDetectorItem(ContentType contentType, String name, String restoreURL, ArrayList<MediaDetectorQualityItem> qualityItems) {
        this.contentType = contentType;
        this.name = name;
        this.restoreURL = restoreURL;
        this.qualityItems = qualityItems;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaUrl() {
        // Gives the first quality's URL, or null for an empty list. The list must not be null, or
        // isEmpty throws.
        return qualityItems.isEmpty() ? null : qualityItems.get(0).getUrl();
    }

    public ArrayList<MediaDetectorQualityItem> getQualityItems() {
        return qualityItems;
    }

    public void setQualityItems(ArrayList<MediaDetectorQualityItem> qualityItems) {
        this.qualityItems = qualityItems;
    }

    public String getRestoreURL() {
        return restoreURL;
    }

    public void setRestoreURL(String restoreURL) {
        this.restoreURL = restoreURL;
    }
}
