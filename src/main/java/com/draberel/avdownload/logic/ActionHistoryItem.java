package com.draberel.avdownload.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.HttpRequest;
import com.draberel.android_tools.UrlTools;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A history item with the actions the lists offer: play it, or download it again.
 */
public class ActionHistoryItem extends HistoryItem {
    public enum OPEN_RESULT { SUCCESS, LOCAL_FILE_NOT_FOUND, REMOTE_ERROR }

    /**
     * Called on the main thread.
     */
    public interface ActionHistoryItemOpenListener {
        void actionHistoryItemOpenDidFinish(OPEN_RESULT result);
    }

    private ActionHistoryItem(HistoryItem item) {
        super(item.getFilePath(), item.getMediaName(), item.getRestoreUrl(), item.getMediaUrl(), item.getContentType());
    }

    public static ActionHistoryItem create(HistoryItem item) {
        return new ActionHistoryItem(item);
    }

    /**
     * Downloaded items have a file path; remote links have none.
     */
    public boolean isLocal() {
        return getFilePath() != null;
    }

    /**
     * A local item is played when its file exists. A remote item is played when its media URL
     * answers with a status below 400, checked off the main thread.
     */
    public void open(final Context context, final ActionHistoryItemOpenListener listener) {
        if (isLocal()) {
            boolean exists = new File(getFilePath()).exists();
            if (exists) {
                openLocal(context);
            }
            listener.actionHistoryItemOpenDidFinish(exists ? OPEN_RESULT.SUCCESS : OPEN_RESULT.LOCAL_FILE_NOT_FOUND);
            return;
        }
        new HttpRequest(getMediaUrl()).sendAsynchronously(new HttpRequest.Listener() {
            @Override
            public void httpRequestDidFinish(int responseCode) {
                remoteChecked(context, listener, responseCode > 0 && responseCode < 400);
            }

            @Override
            public void httpRequestDidFail(IOException error) {
                remoteChecked(context, listener, false);
            }
        });
    }

    public void openRemote(Context context) {
        view(context, Uri.parse(getMediaUrl()), UrlTools.getFileNameExtensionFromUrl(getMediaUrl()));
    }

    public void openLocal(Context context) {
        File file = new File(getFilePath());
        view(context, Uri.fromFile(file), FileTools.getExtensionFromFileName(file.getName()));
    }

    /**
     * The item as one detected MEDIA item whose only quality is the media URL.
     */
    public MediaDetectorItem getMediaDetectorItem() {
        ArrayList<MediaDetectorQualityItem> qualityItems = new ArrayList<>();
        qualityItems.add(new MediaDetectorQualityItem(getMediaUrl(), getMediaName()));
        return new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, getMediaName(), getRestoreUrl(), qualityItems);
    }

    private void remoteChecked(Context context, ActionHistoryItemOpenListener listener, boolean ok) {
        if (ok) {
            openRemote(context);
        }
        listener.actionHistoryItemOpenDidFinish(ok ? OPEN_RESULT.SUCCESS : OPEN_RESULT.REMOTE_ERROR);
    }

    /**
     * Streams (.m3u8) go to MX Player; other media to any player, typed audio/* or video/* by
     * the extension (video/* when unknown).
     */
    private static void view(Context context, Uri uri, String extension) {
        extension = extension.toLowerCase();
        if (extension.equals("m3u8") && context instanceof Activity) {
            MXPlayer.openUriInPlayer(uri, (Activity) context);
            return;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String type = mimeType != null && mimeType.startsWith("audio/") ? "audio/*" : "video/*";
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
