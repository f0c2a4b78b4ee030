package com.draberel.download_manager.tasks.m3u8;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Reads the variants of an HLS master playlist. Subclasses receive the result on the main thread.
 */
public abstract class M3u8GetQualityList {
    /**
     * One item per variant; an empty list for a media playlist; null when the fetch failed.
     */
    public abstract void onQualityListReceived(ArrayList<MainListInfoItem> qualityList);

    /**
     * Fetches the playlist on a new thread and returns at once.
     */
    public void getFromUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MainListInfoItem> list = null;
                try {
                    list = M3u8Playlist.load(url).variants;
                } catch (Exception e) {
                    // null tells the receiver that the fetch failed
                }
                final ArrayList<MainListInfoItem> qualityList = list;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onQualityListReceived(qualityList);
                    }
                });
            }
        }, "M3u8GetQualityList").start();
    }
}
