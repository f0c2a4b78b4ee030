package com.draberel.download_manager.tasks.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS playlist as read from the network: the variants of a master playlist, or the segments of
 * a media playlist. All URLs are resolved against the playlist's URL.
 */
class M3u8Playlist {
    final ArrayList<MainListInfoItem> variants = new ArrayList<>();
    final ArrayList<String> segmentUrls = new ArrayList<>();
    /**
     * The #EXTINF duration of each segment, as written, e.g. "9.009".
     */
    final ArrayList<String> segmentDurations = new ArrayList<>();
    int targetDuration = 10;
    /**
     * The sequence number of the first segment.
     */
    long mediaSequence = 0;
    /**
     * True when the playlist has #EXT-X-ENDLIST; a media playlist without it is live.
     */
    boolean ended = false;

    /**
     * Fetches and parses the playlist on the calling thread. Throws when the fetch fails or the
     * text does not start with #EXTM3U.
     */
    static M3u8Playlist load(String url) throws IOException {
        M3u8Playlist playlist = new M3u8Playlist();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            URL base = connection.getURL();
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                throw new IOException("Not an m3u8 playlist: " + url);
            }
            String tag = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    playlist.targetDuration = Integer.parseInt(line.substring(22));
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    playlist.mediaSequence = Long.parseLong(line.substring(22));
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    playlist.ended = true;
                } else if (line.startsWith("#EXTINF:") || line.startsWith("#EXT-X-STREAM-INF:")) {
                    tag = line;
                } else if (tag != null && !line.isEmpty() && !line.startsWith("#")) {
                    String itemUrl = new URL(base, line).toString();
                    if (tag.startsWith("#EXTINF:")) {
                        int comma = tag.indexOf(',');
                        playlist.segmentUrls.add(itemUrl);
                        playlist.segmentDurations.add(tag.substring(8, comma < 0 ? tag.length() : comma));
                    } else {
                        String bandwidth = attribute(tag, "BANDWIDTH");
                        playlist.variants.add(new MainListInfoItem(itemUrl, attribute(tag, "RESOLUTION"),
                                bandwidth == null ? 0 : Integer.parseInt(bandwidth)));
                    }
                    tag = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        return playlist;
    }

    /**
     * The value of a tag attribute, e.g. RESOLUTION=1280x720, or null when absent.
     */
    private static String attribute(String tag, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=\"?([^,\"]*)").matcher(tag);
        return matcher.find() ? matcher.group(1) : null;
    }
}
