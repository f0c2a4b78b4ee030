/*
 * Pairs the items from one page detection with the page URL they can be detected again from. Both
 * fields are fixed at construction, and getItems returns the stored list itself.
 */
package com.draberel.media_webbrowser.parsing_result;

import java.util.ArrayList;

/**
 * What a page detection found: its items, and the page URL to detect them again from.
 */
public class MediaDetectorPlaylist {
    private final String restoreURL;
    private final ArrayList<MediaDetectorItem> items;

    public MediaDetectorPlaylist(String restoreURL, ArrayList<MediaDetectorItem> items) {
        this.restoreURL = restoreURL;
        this.items = items;
    }

    public ArrayList<MediaDetectorItem> getItems() {
        return items;
    }

    public ArrayList<MediaDetectorItem> getItemsWithContentType(MediaDetectorItem.ContentType contentType) {
        // Builds a new list holding only items whose type is the same enum constant, in their
        // original order. It is empty when none match.
        ArrayList<MediaDetectorItem> result = new ArrayList<>();
        for (MediaDetectorItem item : items) {
            if (item.getContentType() == contentType) {
                result.add(item);
            }
        }
        return result;
    }

    public String getRestoreURL() {
        return restoreURL;
    }
}
