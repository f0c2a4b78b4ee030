/*
 * Turns a page URL into a media action chosen by the caller: download, play, update, or update and
 * play. A hidden MediaWebView loads the page while a progress dialog is shown, and its delegate
 * callbacks drive the rest. A detected playlist is cut down to its media items: a single item goes
 * straight on, while several prompt the user to pick one. A single-quality m3u8 item first has its
 * variant list fetched and turned into quality items. Download mode ends in DownloadDialog, whose
 * OK callback builds a file path for the Delegate, and the other modes call the Delegate's play or
 * update methods.
 */
package com.draberel.avdownload.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.URLUtil;

import com.draberel.ads.AdBanner;
import com.draberel.ads.AdBannerHelper;
import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.HttpRequest;
import com.draberel.android_tools.UrlTools;
import com.draberel.avdownload.R;
import com.draberel.avdownload.common.Config;
import com.draberel.avdownload.common.ErrorStatistic;
import com.draberel.avdownload.logic.ActionHistoryItem;
import com.draberel.avdownload.logic.CheckBannedHosts;
import com.draberel.avdownload.logic.FileOperations;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.m3u8.M3u8GetQualityList;
import com.draberel.download_manager.tasks.m3u8.MainListInfoItem;
import com.draberel.media_webbrowser.MediaWebView;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Listens both to the browser and to DownloadDialog, so detection results and the user's final
 * choice in the download dialog come back to this one object.
 */
public class MediaDetectorDialog implements MediaWebView.Delegate, DownloadDialog.Delegate{
    /**
     * Receives the outcome of a detection; restoreURL is the playlist's page URL, which
     * playlistHandler copies onto every item.
     */
    public interface Delegate {
        /**
         * Called on the UI thread just before the progress dialog appears and the page starts
         * loading.
         */
        void startDetecting(String url);
        void downloadMediaFile(String restoreURL, String mediaUrl, String mediaName, String path);
        void playMediaFile(String restoreUrl, String mediaUrl, String mediaName);
        /**
         * play is true only in UPDATE_AND_PLAY mode and false in UPDATE mode.
         */
        void updateMediaUrl(String restoreUrl, String mediaUrl, String mediaName, boolean play);
    }

    private String dialogTitle;
    /**
     * Kept so the nothing-detected statistic can report which page failed.
     */
    private String detectingUrl;

    private MediaWebView mediaWebView = null;
    private Activity activity = null;

    /**
     * Null until one of the four public entry points runs. It is set before loading and read when
     * results arrive, so a newer call changes the routing of any detection still in progress.
     */
    private DetectorMode detectorMode = null;
    private Delegate delegate = null;

    /**
     * Created on first need in downloadDialogDidOkClick and reused after that.
     */
    private AdBanner adFullscreenBanner = null;
    /**
     * Non-null while a spinner is up; closeProgressDialog clears it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Builds a single MediaWebView that is reused for every detection and registers this object as
     * its delegate, so all results return here.
     */
    public MediaDetectorDialog(Activity activity, final String dialogTitle, Delegate delegate) {
        this.delegate = delegate;
        this.activity = activity;
        this.dialogTitle = dialogTitle;

        mediaWebView = new MediaWebView(activity);
        mediaWebView.setDelegate(this);
        mediaWebView.setLoadResources(false);
        mediaWebView.setCheckModulesAtLoadingStart(true);
    }

    public void download(String url) {
        detectorMode = DetectorMode.DOWNLOAD;
        detectMedia(url);
    }

    /**
     * Skips page detection: the item is rebuilt from a history entry and goes straight to the
     * download dialog, and detectorMode is left unchanged.
     */
    public void downloadMediaFile(HistoryItem historyItem) {
        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);
        showDownloadDialog(actionHistoryItem.getMediaDetectorItem());
    }

    public void play(String url){
        detectorMode = DetectorMode.PLAY;
        detectMedia(url);
    }

    public void update(String url){
        detectorMode = DetectorMode.UPDATE;
        detectMedia(url);
    }

    public void updateAndPlay(String url){
        detectorMode = DetectorMode.UPDATE_AND_PLAY;
        detectMedia(url);
    }

    private static final String EMPTY_MEDIA_NAME = "Noname";

    private enum DetectorMode {DOWNLOAD, PLAY, UPDATE, UPDATE_AND_PLAY}

    /**
     * A null, empty or invalid URL is dropped silently, with no callback and no dialog.
     */
    private void detectMedia(String url) {
        if (url != null && !url.isEmpty() && URLUtil.isValidUrl(url) && mediaWebView != null) {
            detectingUrl = url;
            // Dialogs and WebView calls must run on the main thread, so the delegate call, the
            // spinner and the page load are all posted there.
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.startDetecting(url);
                    }
                    showProgressDialog();
                    mediaWebView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and otherwise
     * posts it.
     */
    private void runInUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * Locks the screen orientation while the spinner is up; closeProgressDialog unlocks it. The
     * back key cannot close the spinner, so Cancel is the only user exit, and it also stops the
     * page load.
     */
    private synchronized void showProgressDialog() {
        if (!activity.isFinishing()) {
            ActivityTools.lockOrientation(activity);

            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(dialogTitle);
            progressDialog.setMessage(activity.getString(R.string.detect_url_msg));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mediaWebView.stopLoading();
                            closeProgressDialog();
                        }
                    });

            progressDialog.show();
        }
    }

    /**
     * The dialog is dismissed and orientation unlocked only when the activity is alive and the
     * dialog is showing. Calling this when nothing is shown does nothing.
     */
    private synchronized void closeProgressDialog() {
        if (progressDialog != null && !activity.isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
            ActivityTools.unlockOrientation(activity);
        }
    }

    /**
     * Shows a fixed error text; the browser's error description is not displayed.
     */
    private synchronized void showErrorDialog() {
        if (!activity.isFinishing()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(activity.getString(R.string.webbrowser_error));
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setPositiveButton(activity.getString(android.R.string.ok), null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * msg is the text returned by CheckBannedHosts for the blocked link.
     */
    private synchronized void showBanMessage(String msg) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(msg);
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setPositiveButton(activity.getString(android.R.string.ok), null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    private synchronized void showNothingDetectedDialog() {
        if (!activity.isFinishing()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setMessage(activity.getString(R.string.impossible_parse));
            dlgAlert.setTitle(dialogTitle);
            dlgAlert.setPositiveButton(activity.getString(android.R.string.ok), null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * Does nothing for fewer than two media items. The names are added in list order, so the
     * tapped index maps back to the same mediaItems entry.
     */
    private synchronized void showSelectMediaItemDialog(MediaDetectorPlaylist playlist) {
        if (!activity.isFinishing()) {
            final ArrayList<MediaDetectorItem> mediaItems = playlist.getItemsWithContentType(MediaDetectorItem.ContentType.MEDIA);
            if (mediaItems.size() >= 2) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < mediaItems.size(); i++) {
                    list.add(mediaItems.get(i).getName());
                }

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                dlgAlert.setTitle(activity.getString(R.string.download_dialog_video_item));
                dlgAlert.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mediaItemHandler(mediaItems.get(item));
                    }
                });
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }
        }
    }

    /**
     * Reached only in play and update modes. With fewer than two qualities no dialog is shown.
     */
    private synchronized void showSelectQualityDialog(final MediaDetectorItem mediaItem) {
        if (!activity.isFinishing() && mediaItem.getQualityItems().size() >= 2) {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < mediaItem.getQualityItems().size(); i++) {
                list.add(mediaItem.getQualityItems().get(i).getName());
            }

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.download_dialog_quality));
            dlgAlert.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mediaQualityItemHandler(mediaItem, item);
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    /**
     * DownloadDialog reports the user's choice back through downloadDialogDidOkClick.
     */
    private synchronized void showDownloadDialog(final MediaDetectorItem mediaItem) {
        if (!activity.isFinishing()) {
            new DownloadDialog(activity, this, mediaItem).show();
        }
    }

    /**
     * Example: a playlist of three items, two of them MEDIA, sends the statistic, copies the
     * restore URL onto all three items and offers a choice between the two media names. With no
     * media items, no statistic is sent and the nothing-detected dialog is shown.
     */
    private void playlistHandler(final MediaDetectorPlaylist playlist) {
        final ArrayList<MediaDetectorItem> mediaItems = playlist.getItemsWithContentType(MediaDetectorItem.ContentType.MEDIA);
        if (mediaItems.size() == 0) {
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    showNothingDetectedDialog();
                }
            });
        } else {
            sendMediaStatistic(playlist);
            // The restore URL is copied onto every item, not just the media ones, before any item
            // is routed onward.
            for (MediaDetectorItem item : playlist.getItems()) {
                item.setRestoreURL(playlist.getRestoreURL());
            }

            if(mediaItems.size()==1){
                mediaItemHandler(mediaItems.get(0));
            } else {
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSelectMediaItemDialog(playlist);
                    }
                });
            }
        }
    }

    /**
     * The m3u8 path is taken only when the item has exactly one quality and its URL's extension,
     * lowercased, is m3u8. For example, ".../index.M3U8" with one quality is expanded into
     * variants, while the same URL with two qualities is passed on as is.
     */
    private void mediaItemHandler(MediaDetectorItem mediaItem) {
        if (mediaItem.getQualityItems().size() == 1 &&
                UrlTools.getFileNameExtensionFromUrl(mediaItem.getMediaUrl()).toLowerCase().equals("m3u8")) {
            m3u8Handler(mediaItem);
        } else {
            mediaItemWithoutM3u8Handler(mediaItem);
        }
    }

    /**
     * An item with no qualities is dropped silently, and a null or blank name becomes "Noname".
     * Download mode always opens the download dialog whatever the quality count. Other modes send
     * a single quality straight to the delegate using the item's media URL, and ask the user to
     * pick when there are several.
     */
    private void mediaItemWithoutM3u8Handler(final MediaDetectorItem mediaItem) {
        if (mediaItem.getQualityItems().size() == 0) return;

        // check empty name
        if (mediaItem.getName() == null || mediaItem.getName().trim().length() == 0) {
            mediaItem.setName(EMPTY_MEDIA_NAME);
        }

        if (detectorMode == DetectorMode.DOWNLOAD) {
            showDownloadDialog(mediaItem);
        } else {
            if (mediaItem.getQualityItems().size() == 1) {
                sendPlayOrUpdateDelegateInfo(mediaItem.getRestoreURL(), mediaItem.getMediaUrl(), mediaItem.getName());
            } else {
                showSelectQualityDialog(mediaItem);
            }
        }
    }

    /**
     * Uses the URL of the chosen quality; the name and restore URL come from the item itself.
     */
    private void mediaQualityItemHandler(MediaDetectorItem mediaItem, int qualityItemIndex){
        String mediaUrl = mediaItem.getQualityItems().get(qualityItemIndex).getUrl();
        sendPlayOrUpdateDelegateInfo(mediaItem.getRestoreURL(), mediaUrl, mediaItem.getName());
    }

    /**
     * The earlier spinner was closed by the detect callback, so a new one is shown while the
     * variant list is fetched. Inside the callback only the closing step is posted to the UI
     * thread; the rest runs on whatever thread delivers the callback.
     */
    private void m3u8Handler(final MediaDetectorItem mediaItem) {
        M3u8GetQualityList m3u8GetQualityList = new M3u8GetQualityList() {
            @Override
            public void onQualityListReceived(ArrayList<MainListInfoItem> qualityList) {
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                    }
                });

                // With no variant list, the item keeps its single original quality.
                if (qualityList == null || qualityList.size() == 0) {
                    mediaItemWithoutM3u8Handler(mediaItem);
                } else {
                    ArrayList<MediaDetectorQualityItem> m3u8MediaItems = new ArrayList<>();

                    // The first entry decides how every entry is labelled. If it has a resolution,
                    // resolutions are used. Otherwise, if its bandwidth is non-zero, 1500000
                    // becomes "1500000 bits/sec". If neither applies, no quality items are built.
                    if (qualityList.get(0).getResolution() != null) {
                        for (MainListInfoItem item : qualityList) {
                            m3u8MediaItems.add(new MediaDetectorQualityItem(item.getUrl(), item.getResolution()));
                        }
                    } else if (qualityList.get(0).getBandwidth() != 0) {
                        for (MainListInfoItem item : qualityList) {
                            String quality = String.format("%d bits/sec", item.getBandwidth());
                            m3u8MediaItems.add(new MediaDetectorQualityItem(item.getUrl(), quality));
                        }
                    }

                    // The item's qualities are replaced only when something was built, so an
                    // unlabelled list leaves the original quality in place.
                    if (m3u8MediaItems.size() != 0) {
                        mediaItem.setQualityItems(m3u8MediaItems);
                    }

                    mediaItemWithoutM3u8Handler(mediaItem);
                }
            }
        };

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });

        m3u8GetQualityList.getFromUrl(mediaItem.getMediaUrl());
    }

    /**
     * The extension comes from the media URL, so ".../clip.webm" gives "webm", and a URL with no
     * extension falls back to "mp4". FileOperations then builds the final file from the folder,
     * the name and that extension.
     */
    private String getDownloadFilePath(String mediaUrl, String mediaName, String downloadFolder) {
        String ext = UrlTools.getFileNameExtensionFromUrl(mediaUrl);
        if (ext == null || ext.isEmpty()) {
            ext = "mp4";
        }

        File file = FileOperations.getValidFile(downloadFolder, mediaName, ext);
        return file.getAbsolutePath();
    }

    /**
     * Fills Config's URL template with the URL-encoded app id and page host, then sends the
     * request asynchronously with no result handler. Nothing is sent when the restore URL has no
     * host, and an encoding failure is only printed.
     */
    private void sendMediaStatistic(MediaDetectorPlaylist playlist) {
        try {
            String app = URLEncoder.encode(Config.SEND_MEDIA_STATISTIC_APP, "utf-8");
            Uri uri = Uri.parse(playlist.getRestoreURL());
            if (uri.getHost() != null) {
                String host = URLEncoder.encode(uri.getHost(), "utf-8");
                String url = String.format(Config.SEND_MEDIA_STATISTIC_URL, app, host);
                new HttpRequest(url).sendAsynchronously(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no delegate the download request is dropped.
     */
    private void sendDownloadDelegateInfo(String restoreUrl, String mediaUrl, String mediaName, String filePath) {
        if (delegate != null) {
            delegate.downloadMediaFile(restoreUrl, mediaUrl, mediaName, filePath);
        }
    }

    /**
     * DOWNLOAD is not listed because, in that mode, mediaItemWithoutM3u8Handler sends items to the
     * download dialog and never reaches this method.
     */
    private void sendPlayOrUpdateDelegateInfo(String restoreUrl, String mediaUrl, String mediaName) {
        if (delegate != null) {
            switch (detectorMode){
                case PLAY:
                    delegate.playMediaFile(restoreUrl, mediaUrl, mediaName);
                    break;

                case UPDATE:
                    delegate.updateMediaUrl(restoreUrl, mediaUrl, mediaName, false);
                    break;

                case UPDATE_AND_PLAY:
                    delegate.updateMediaUrl(restoreUrl, mediaUrl, mediaName, true);
                    break;
            }

        }
    }

    /*****************************************
     * Implementation of MediaWebView.Delegate
     *****************************************/
    @Override
    public void mediaWebBrowserDidStartLoadPage(MediaWebView webBrowser) {
    }

    /**
     * Page start and finish need no handling, since results arrive only through the detect,
     * nothing and error callbacks.
     */
    @Override
    public void mediaWebBrowserDidFinishLoadPage(MediaWebView webBrowser) {
    }

    /**
     * The spinner is closed before the error dialog opens, so the two are never shown together.
     */
    @Override
    public void mediaWebBrowserDidError(MediaWebView webBrowser, String errorDescription) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                showErrorDialog();
            }
        });
    }

    /**
     * Runs playlistHandler on the UI thread, so its single-item path also starts there.
     */
    @Override
    public void mediaWebBrowserDidDetectMedia(MediaWebView webBrowser, final MediaDetectorPlaylist playlist, boolean contextMenu) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                playlistHandler(playlist);
            }
        });
    }

    /**
     * The statistic is sent on the calling thread, before the dialogs are posted.
     */
    @Override
    public void mediaWebBrowserDidDetectNothing(MediaWebView webBrowser, boolean contextMenu) {
        ErrorStatistic.sendErrorStatistic(activity, detectingUrl, "nothing detected", null);
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                showNothingDetectedDialog();
            }
        });
    }

    /**
     * Frames are loaded for every page, whether or not the load came from the context menu.
     */
    @Override
    public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webBrowser, boolean contextMenu) {
        return true;
    }

    @Override
    public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webBrowser) {
        return true;
    }

    @Override
    public void mediaWebBrowserDidLongTouch(MediaWebView webBrowser) {
    }

    /**
     * Any link for which CheckBannedHosts returns a message is blocked at every frame level. Only
     * a blocked top-level page (frame level 0) closes the spinner and shows the message, so a
     * blocked embedded frame is skipped silently.
     */
    @Override
    public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webBrowser, final String hyperLink) {
        boolean result = true;

        final String banMsg = CheckBannedHosts.getInstance().checkUrl(hyperLink);
        if (banMsg != null) {
            result = false;
            if (webBrowser.getFrameLevel() == 0) {
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        showBanMessage(banMsg);
                    }
                });
            }
        }

        return result;
    }

    /**************************************************
     * Implementation of DownloadDialog.Delegate
     *************************************************/
    @Override
    public void downloadDialogDidOkClick(String downloadFolder, MediaDetectorItem mediaItem, int qualityItemIndex) {
        // check empty name
        if (mediaItem.getName().trim().length() == 0) {
            // Blank names become "Noname" before the path is built, so the file name and the name
            // passed to the delegate match.
            mediaItem.setName(EMPTY_MEDIA_NAME);
        }

        // qualityItemIndex is the entry picked in DownloadDialog, so the download uses that
        // quality's URL rather than the item's main media URL.
        String mediaUrl = mediaItem.getQualityItems().get(qualityItemIndex).getUrl();
        String mediaName = mediaItem.getName();
        String restoreUrl = mediaItem.getRestoreURL();
        String filePath = getDownloadFilePath(mediaUrl, mediaName, downloadFolder);

        sendDownloadDelegateInfo(restoreUrl, mediaUrl, mediaName, filePath);

        // Show full screen banner when it is time to
        if (AdBannerHelper.isTimeToShowFullScreenBanner(activity)) {
            // The banner is built only once and shown again on later clicks whenever
            // AdBannerHelper says it is time.
            if (adFullscreenBanner == null) {
                adFullscreenBanner = AdBannerHelper.createFullScreenBanner(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }
            adFullscreenBanner.show();
        }
    }
}
