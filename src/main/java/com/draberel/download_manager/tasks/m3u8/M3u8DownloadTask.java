package com.draberel.download_manager.tasks.m3u8;

import android.content.Context;

import com.draberel.android_tools.UrlTools;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Saves an HLS stream: its segments go into the folder "<name>_segments" beside filePath, and
 * filePath gets a local playlist that lists them by relative name. A stream without #EXT-X-ENDLIST
 * is live: it is re-read about every target duration and recorded until the task is paused.
 */
public class M3u8DownloadTask extends DownloadTask {
    /**
     * Relative names and #EXTINF durations of the saved segments, in play order.
     */
    private final ArrayList<String> savedNames = new ArrayList<>();
    private final ArrayList<String> savedDurations = new ArrayList<>();
    /**
     * The sequence number of the next segment to save; older ones are skipped.
     */
    private long nextSequence = 0;
    private int targetDuration = 1;
    private volatile long downloadedBytes = 0;

    public M3u8DownloadTask(String url, String filePath) {
        super(url, filePath, Type.STREAM);
    }

    private File getSegmentFolder() {
        String name = new File(getFilePath()).getName().replaceFirst("(?i)\\.m3u8$", "");
        return new File(new File(getFilePath()).getParentFile(), name + "_segments");
    }

    /**
     * Pause is seen between segments, so the current segment is always finished first.
     */
    @Override
    protected void download() throws Exception {
        File folder = getSegmentFolder();
        folder.mkdirs();
        String mediaUrl = url;
        M3u8Playlist playlist = M3u8Playlist.load(mediaUrl);
        if (!playlist.variants.isEmpty()) {
            MainListInfoItem best = playlist.variants.get(0);
            for (MainListInfoItem item : playlist.variants) {
                if (item.getBandwidth() > best.getBandwidth()) {
                    best = item;
                }
            }
            mediaUrl = best.getUrl();
            playlist = M3u8Playlist.load(mediaUrl);
        }
        type = playlist.ended ? Type.STREAM : Type.STREAM_LIVE;
        while (true) {
            targetDuration = Math.max(targetDuration, playlist.targetDuration);
            int first = (int) Math.max(0, nextSequence - playlist.mediaSequence);
            allSize = savedNames.size() + Math.max(0, playlist.segmentUrls.size() - first);
            for (int i = first; i < playlist.segmentUrls.size(); i++) {
                if (isStopped()) {
                    writePlaylist(true);
                    return;
                }
                long sequence = playlist.mediaSequence + i;
                String segmentUrl = playlist.segmentUrls.get(i);
                String ext = UrlTools.getFileNameExtensionFromUrl(segmentUrl);
                File file = new File(folder, sequence + "." + (ext.isEmpty() ? "ts" : ext));
                // Resume skips what is already on disk.
                if (!file.exists()) {
                    saveSegment(segmentUrl, file);
                }
                downloadedBytes += file.length();
                savedNames.add(folder.getName() + "/" + file.getName());
                savedDurations.add(playlist.segmentDurations.get(i));
                nextSequence = sequence + 1;
                downloadedSize = savedNames.size();
                writePlaylist(false);
            }
            if (playlist.ended) {
                writePlaylist(true);
                return;
            }
            long reload = System.currentTimeMillis() + playlist.targetDuration * 1000L;
            while (System.currentTimeMillis() < reload) {
                if (isStopped()) {
                    writePlaylist(true);
                    return;
                }
                Thread.sleep(50);
            }
            playlist = M3u8Playlist.load(mediaUrl);
        }
    }

    /**
     * Writes the segment to a ".part" file first, so an interrupted one is never taken as saved.
     */
    private void saveSegment(String segmentUrl, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(segmentUrl).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot save segment " + file);
        }
    }

    /**
     * Writes the local playlist of the saved segments; it is closed with #EXT-X-ENDLIST when this
     * run is over, so that what was saved plays from its start.
     */
    private void writePlaylist(boolean end) throws IOException {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(targetDuration).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < savedNames.size(); i++) {
            text.append("#EXTINF:").append(savedDurations.get(i)).append(",\n").append(savedNames.get(i)).append('\n');
        }
        if (end) {
            text.append("#EXT-X-ENDLIST\n");
        }
        try (FileWriter writer = new FileWriter(getFilePath())) {
            writer.write(text.toString());
        }
    }

    @Override
    protected void deletePartialFiles() {
        super.deletePartialFiles();
        File folder = getSegmentFolder();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    @Override
    public int getDownloadedBytes() {
        return (int) downloadedBytes;
    }

    /**
     * E.g. "3 / 10 segments"; a live stream has no total: "12 segments".
     */
    @Override
    public String getProgressString(Context context) {
        if (type == Type.STREAM_LIVE) {
            return downloadedSize + " segments";
        }
        return downloadedSize + " / " + allSize + " segments";
    }
}
