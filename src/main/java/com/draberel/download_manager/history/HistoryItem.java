/*
 * Holds one history entry as five immutable fields, set once in the constructor and read through
 * getters. Equality and hashing both use all five fields, so two separately built entries with the
 * same values match each other in lists and hash collections. The class can be stored with Java
 * serialization.
 */
package com.draberel.download_manager.history;

import java.io.Serializable;
import java.util.Objects;

/**
 * One entry of the download history: a downloaded file (with its path) or a remote link (without).
 * Entries are compared by value, because callers hand in copies of the stored ones.
 */
public class HistoryItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ContentType { MEDIA }

    private final String filePath;
    private final String mediaName;
    private final String restoreUrl;
    private final String mediaUrl;
    private final ContentType contentType;

    public HistoryItem(String filePath, String mediaName, String restoreUrl, String mediaUrl, ContentType contentType) {
        this.filePath = filePath;
        this.mediaName = mediaName;
        this.restoreUrl = restoreUrl;
        this.mediaUrl = mediaUrl;
        this.contentType = contentType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getRestoreUrl() {
        return restoreUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. Null fields equal each
        // other through Objects.equals, and the enum is compared by identity.
        if (!(o instanceof HistoryItem)) return false;
        HistoryItem item = (HistoryItem) o;
        return Objects.equals(filePath, item.filePath) && Objects.equals(mediaName, item.mediaName)
                && Objects.equals(restoreUrl, item.restoreUrl) && Objects.equals(mediaUrl, item.mediaUrl)
                && contentType == item.contentType;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal entries always give equal
        // hash codes.
        return Objects.hash(filePath, mediaName, restoreUrl, mediaUrl, contentType);
    }
}
