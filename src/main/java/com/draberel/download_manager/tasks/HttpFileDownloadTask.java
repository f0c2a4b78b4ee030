/*
 * Runs one GET per call of download() on the task's worker thread and keeps allSize and
 * downloadedSize current for getProgressString. A run that is stopped just returns and leaves the
 * partial file on disk, so the next run can continue it.
 */
package com.draberel.download_manager.tasks;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file with an HTTP(S) GET. A resumed task asks for the rest with a Range request
 * and starts over when the server sends the whole file instead.
 */
public class HttpFileDownloadTask extends DownloadTask {
    private static final int TIMEOUT_MS = 15000;

    public HttpFileDownloadTask(String url, String filePath) {
        super(url, filePath, Type.FILE);
    }

    @Override
    protected void download() throws Exception {
        File file = new File(getFilePath());
        // length() is 0 for a missing file, so a first run sends no Range header and writes from
        // the start.
        long existing = file.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (existing > 0) {
            connection.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                existing = 0;
            }
            long length = connection.getContentLengthLong();
            // With a 206 reply, Content-Length is only the remainder: 1000 bytes on disk plus a
            // 4000-byte reply gives allSize 5000. An unknown length (-1) leaves allSize 0, which
            // turns off the short-read check below and the total in the progress text.
            allSize = length < 0 ? 0 : (int) (existing + length);
            downloadedSize = (int) existing;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, existing > 0)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                // isStopped is checked before each read, so a pause ends the loop after at most
                // one more 64 KiB buffer.
                while (!isStopped() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedSize += count;
                }
            }
            // A stopped run ends short on purpose and is not an error. A run that is not stopped
            // but ends short means the stream closed early.
            if (!isStopped() && allSize > 0 && downloadedSize < allSize) {
                throw new IOException("Connection closed at " + downloadedSize + " of " + allSize + " bytes");
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String getProgressString(Context context) {
        String downloaded = Formatter.formatShortFileSize(context, downloadedSize);
        return allSize > 0 ? downloaded + " / " + Formatter.formatShortFileSize(context, allSize) : downloaded;
    }
}
