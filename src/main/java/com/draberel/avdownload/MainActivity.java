/*
 * Hosts a three-tab pager (history at 0, grabber at 1, downloads at 2) and connects it to a
 * background download service. onCreate starts the service, builds the pager and banner, and asks
 * for storage permissions. onResume binds the download manager instance and registers a broadcast
 * receiver, and onPause undoes both, so manager calls are guarded by null checks. Incoming view or
 * send intents put their URL into the grabber tab, while media detector callbacks create download
 * tasks or open remote playback. Broadcasts from the service reload history, report errors or show
 * a review prompt, and isStartedFromService, read from the launch intent, decides whether
 * connecting to the service jumps to the downloads tab.
 */
package com.draberel.avdownload;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;

import com.crashlytics.android.Crashlytics;
import com.draberel.ads.AdBanner;
import com.draberel.ads.AdBannerHelper;
import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.avdownload.adapters.TabsPagerAdapter;
import com.draberel.avdownload.common.Analytics;
import com.draberel.avdownload.common.ErrorStatistic;
import com.draberel.avdownload.common.Settings;
import com.draberel.avdownload.dialogs.HistoryDialog;
import com.draberel.avdownload.dialogs.MediaDetectorDialog;
import com.draberel.avdownload.dialogs.RecommendedSitesDialog;
import com.draberel.avdownload.dialogs.ReviewDialog;
import com.draberel.avdownload.fragments.DownloadsFragment;
import com.draberel.avdownload.fragments.GrabberFragment;
import com.draberel.avdownload.fragments.HistoryFragment;
import com.draberel.avdownload.logic.ActionHistoryItem;
import com.draberel.avdownload.logic.CheckBannedHosts;
import com.draberel.avdownload.logic.MXPlayer;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends FragmentActivity implements
        GrabberFragment.Delegate,
        DownloadManagerInstance.DownloadManagerInstanceDelegate,
        MediaDetectorDialog.Delegate
{
    /**
     * Marks the storage permission request made in checkPermissions, so onRequestPermissionsResult
     * can recognise its answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * The same class is used to start, stop and bind the service, so all three calls refer to one
     * component.
     */
    private static final Class SERVICE_CLASS = AVDownloadService.class;

    private ViewPager viewPager = null;
    private TabsPagerAdapter tabsPagerAdapter = null;

    private AdBanner adBanner;

    private ShareActionProvider shareActionProvider;

    /**
     * Built once in onCreate with the grabber tab's title and handed out through
     * getMediaDetectorDialog.
     */
    private MediaDetectorDialog mediaDetectorDialog = null;

    /**
     * Non-null only between registerDownloadManagerReceiver and unregisterDownloadManagerReceiver;
     * nulling it on unregister makes a second unregister do nothing.
     */
    private BroadcastReceiver downloadManagerBroadcastReceiver = null;
    /**
     * Set by openUrlOnStartApp from the intent flag and read when the manager's service connects,
     * to decide whether to show the downloads tab.
     */
    private boolean isStartedFromService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        Analytics.init(this);

        Settings.getInstance().init(this);
        CheckBannedHosts.getInstance().init(this);

        setContentView(R.layout.activity_main);

        // The service is started before any UI is built; its intent carries the activity class,
        // icon id and app title (see startAppService).
        startAppService();

        // Index 1 of R.array.tabs is the title used for the grabber tab, the same position the
        // pager uses for the grabber.
        mediaDetectorDialog = new MediaDetectorDialog(this, getResources().getStringArray(R.array.tabs)[1], this);

        // fragment
        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(tabsPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The menu resource depends on the current tab, so invalidating makes
                // onCreateOptionsMenu rebuild it for the new page.
                invalidateOptionsMenu();

                // Reloading on arrival picks up history entries that changed while another tab was
                // shown, since downloadServiceOnReceive only reloads history while tab 0 is
                // visible.
                if (position == 0)
                {
                    reloadHistoryFragment();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Once scrolling settles on any tab other than the grabber, the keyboard is
                // hidden.
                if (state == ViewPager.SCROLL_STATE_IDLE && viewPager.getCurrentItem() != 1)
                {
                    ActivityTools.hideKeyboard(MainActivity.this);
                }
            }
        });

        // The grabber tab is the start page.
        viewPager.setCurrentItem(1);

        // getFragmentByPosition can return a fresh adapter instance if the pager has not
        // registered the tagged fragment yet; the delegate is then set on that instance.
        GrabberFragment grabberFragment = (GrabberFragment)getFragmentByPosition(1);
        if (grabberFragment != null)
        {
            grabberFragment.setDelegate(this);
        }

        // banner
        adBanner = AdBannerHelper.createBanner(this, "ca-app-pub-0000000000000000/0000000000");
        LinearLayout layout = (LinearLayout)findViewById(R.id.adBanner);
        layout.addView(adBanner.getView());

        adBanner.show();

        // The boolean result is ignored here; a denial is handled later in
        // onRequestPermissionsResult.
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
            {
                // Exits only when exactly two results came back and either one was denied; any
                // other array length, such as an empty one from an interrupted request, leaves the
                // app running.
                if (grantResults.length == 2 &&
                        (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED))
                {
                    exit();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // An intent delivered to the running activity is handled the same way as the launch
        // intent.
        openUrlOnStartApp(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start with the stored intent; openUrlOnStartApp rewrites that same object
        // (action reset, flag removed), so a later onStart does not apply its URL again.
        openUrlOnStartApp(getIntent());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The manager is bound only while the activity is in the foreground and freed in onPause,
        // which is why getInstance() is checked for null elsewhere.
        DownloadManagerInstance.initInstance(this, this, SERVICE_CLASS);
        // Broadcasts sent while the activity is paused are not received, because the receiver
        // exists only between resume and pause.
        registerDownloadManagerReceiver();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        DownloadManagerInstance.freeInstance();
        unregisterDownloadManagerReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource is chosen by tab: 0 for history, 1 for the grabber with its share
        // action, and 2 for downloads.
        int curTabIndex = viewPager.getCurrentItem();
        switch (curTabIndex)
        {
            case 0:
            {
                getMenuInflater().inflate(R.menu.menu_history, menu);
                break;
            }

            case 1:
            {
                getMenuInflater().inflate(R.menu.menu_grabber, menu);

                MenuItem shareItem = menu.findItem(R.id.action_share);
                // The provider is kept so setShareIntentWithText can update the share intent
                // whenever the URL changes.
                shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                break;
            }

            case 2:
            {
                getMenuInflater().inflate(R.menu.menu_downloads, menu);
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Picks up the provider if it is still unset; findItem returns null for menus without the
        // share item, which leaves it unset.
        if (this.shareActionProvider == null)
        {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            if (shareItem != null)
            {
                shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
            }
        }

        // The share intent is refreshed from the grabber URL each time the menu is prepared; a
        // null or empty URL keeps the previous intent.
        GrabberFragment grabberFragment = (GrabberFragment)getFragmentByPosition(1);
        if (grabberFragment != null)
        {
            String url = grabberFragment.getUrl();
            if (url != null && !url.isEmpty())
            {
                setShareIntentWithText(url);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_clear_history)
        {
            Analytics.logEvent("Clear history button");

            HistoryFragment historyFragment = (HistoryFragment)getFragmentByPosition(0);
            if (historyFragment != null)
            {
                historyFragment.clear();
            }
            return true;
        }

        if (id == R.id.action_clear_downloads)
        {
            Analytics.logEvent("Clear downloads button");

            DownloadsFragment downloadsFragment = (DownloadsFragment)getFragmentByPosition(2);
            if (downloadsFragment != null)
            {
                downloadsFragment.clear();
            }
            return true;
        }

        if (id == R.id.action_paste)
        {
            Analytics.logEvent("Paste button");

            // Switches to the grabber tab before pasting into its URL field.
            viewPager.setCurrentItem(1);
            GrabberFragment grabberFragment = (GrabberFragment)getFragmentByPosition(1);
            if (grabberFragment != null)
            {
                grabberFragment.pasteFromClipboard();
            }
            return true;
        }

        // Unlike the other handled items, this branch does not return true, so control also
        // reaches super.onOptionsItemSelected.
        if (id == R.id.action_recommended_sites)
        {
            Analytics.logEvent("Recommended sites button");

            RecommendedSitesDialog.show(this);
        }
        else if (id == R.id.action_exit)
        {
            Analytics.logEvent("Exit button");

            exitWithDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // GrabberFragment.Delegate --------------------------------------------

    @Override
    public void urlTextDidChange(String text)
    {
        // Keeps the share intent in step with the URL as it is typed.
        setShareIntentWithText(text);
    }

    // MediaDetectorDialog.Delegate --------------------------------------------

    @Override
    public void startDetecting(String detectingUrl)
    {
        // The detected URL is put into the grabber, and then that tab is shown.
        GrabberFragment grabberFragment = (GrabberFragment)getFragmentByPosition(1);
        if (grabberFragment != null)
        {
            grabberFragment.setUrl(detectingUrl);
        }

        viewPager.setCurrentItem(1);
    }

    @Override
    public void downloadMediaFile(String restoreUrl, String mediaUrl, String mediaName, String filePath)
    {
        // Does nothing while the manager is not bound, for example when the activity is paused.
        if (DownloadManagerInstance.getInstance() != null)
        {
            DownloadTask downloadTask;
            // The extension is lowercased before comparing, so a URL ending in "M3U8" also selects
            // the playlist task; any other extension uses a plain HTTP file download.
            String mediaFileExtension = UrlTools.getFileNameExtensionFromUrl(mediaUrl).toLowerCase();
            if (mediaFileExtension.equals("m3u8"))
            {
                downloadTask = new M3u8DownloadTask(mediaUrl, filePath);
            }
            else
            {
                downloadTask = new HttpFileDownloadTask(mediaUrl, filePath);
            }

            // The restore URL stored here is what the error branch of downloadServiceOnReceive
            // reports when a broadcast carries this item.
            HistoryItem historyItem = new HistoryItem(filePath, mediaName, restoreUrl, mediaUrl, HistoryItem.ContentType.MEDIA);
            downloadTask.setHistoryItem(historyItem);

            DownloadManagerInstance.getInstance().addTask(downloadTask);

            // Shows the downloads tab once the task is queued.
            viewPager.setCurrentItem(2);

            if (mediaFileExtension.equals("m3u8"))
            {
                // The extra player notice is shown only for m3u8 downloads.
                HistoryDialog.showM3u8PlayerMessage(this);
            }
        }
    }

    @Override
    public void playMediaFile(String restoreUrl, String mediaUrl, String mediaName)
    {
        // The file path is null because nothing is saved locally; the media is opened remotely.
        HistoryItem historyItem = new HistoryItem(null, mediaName, restoreUrl, mediaUrl, HistoryItem.ContentType.MEDIA);
        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);

        actionHistoryItem.openRemote(this);
    }

    @Override
    public void updateMediaUrl(String restoreUrl, String mediaUrl, String mediaName, boolean playAfterUpdate)
    {
        // The item has no file path; it is added to history, and played if requested, only while
        // the manager is bound.
        HistoryItem historyItem = new HistoryItem(null, mediaName, restoreUrl, mediaUrl, HistoryItem.ContentType.MEDIA);

        if (DownloadManagerInstance.getInstance() != null)
        {
            DownloadManagerInstance.getInstance().addHistoryItem(historyItem);

            if (playAfterUpdate)
            {
                ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);
                actionHistoryItem.openRemote(this);
            }
        }
    }

    // DownloadManagerInstanceDelegate --------------------------------------------

    @Override
    public void downloadManagerInstanceOnServiceConnected()
    {
        // Jumps to downloads only when the activity was opened with the service flag and at least
        // one download is running.
        if (isStartedFromService && DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0)
        {
            viewPager.setCurrentItem(2);
        }
    }

    public MediaDetectorDialog getMediaDetectorDialog()
    {
        return mediaDetectorDialog;
    }

    private void openUrlOnStartApp(Intent intent)
    {
        if (intent != null)
        {
            // The flag is removed after reading, so handling the same intent again resets
            // isStartedFromService to false.
            boolean downloadServiceFlag = intent.getBooleanExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY", false);
            if (downloadServiceFlag)
            {
                intent.removeExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY");
                isStartedFromService = true;
            }
            else
            {
                isStartedFromService = false;
            }

            String action = intent.getAction();
            if (action != null)
            {
                // Replacing the action with ACTION_MAIN stops the same intent from being handled
                // again on the next onStart.
                intent.setAction(Intent.ACTION_MAIN);

                Uri uri = null;
                switch (action)
                {
                    case Intent.ACTION_VIEW:
                    {
                        uri = intent.getData();
                        if (uri != null)
                        {
                            String ext = UrlTools.getFileNameExtensionFromUrl(uri.toString());
                            String scheme = uri.getScheme();
                            // A local m3u8 file is handed to the external player, and the method
                            // returns without touching the grabber URL.
                            if (scheme != null && scheme.equals("file") && ext != null && ext.equals("m3u8"))
                            {
                                MXPlayer.openUriInPlayer(uri, this);
                                return;
                            }
                        }
                        break;
                    }

                    case Intent.ACTION_SEND:
                    {
                        if (intent.hasExtra(Intent.EXTRA_TEXT))
                        {
                            // Whatever text was shared is parsed as a URI, so non-URL text also
                            // ends up in the grabber; being the last case, it needs no break.
                            uri = Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT));
                        }
                    }
                }

                // Any action other than view or send leaves uri null, so the grabber stays
                // unchanged.
                if (uri != null)
                {
                    setGrabberUrl(uri.toString());
                }
            }
        }
    }

    private Fragment getFragmentByPosition(int position)
    {
        // tag under which FragmentPagerAdapter registers its fragments
        final String tag = "android:switcher:" + viewPager.getId() + ":" + tabsPagerAdapter.getItemId(position);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null)
        {
            // If no fragment is registered under the tag, the adapter's getItem supplies an
            // instance that the fragment manager did not return.
            fragment = tabsPagerAdapter.getItem(position);
        }

        return fragment;
    }

    private void setShareIntentWithText(String text)
    {
        // Does nothing until a menu containing the share item has been created.
        if (shareActionProvider != null)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            shareActionProvider.setShareIntent(sendIntent);
        }
    }

    private void setGrabberUrl(String url)
    {
        GrabberFragment grabberFragment = (GrabberFragment)getFragmentByPosition(1);
        if (grabberFragment != null)
        {
            grabberFragment.setUrl(url);
        }
    }

    private void reloadHistoryFragment()
    {
        HistoryFragment historyFragment = (HistoryFragment)getFragmentByPosition(0);
        if (historyFragment != null)
        {
            historyFragment.reload();
        }
    }

    private void downloadServiceOnReceive(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                // -1 means the extra was absent; the error branch reports only when a size of 0 or
                // more is present.
                int downloadedSizeInBytes = intent.getIntExtra("INTENT_DOWNLOADED_SIZE_IN_BYTES", -1);
                String errorDescription = intent.getStringExtra("INTENT_ERROR_DESCRIPTION_KEY");
                HistoryItem historyItem = (HistoryItem)intent.getSerializableExtra("INTENT_HISTORY_ITEM_KEY");

                switch (action)
                {
                    case "com.draberel.download_manager.history_did_updat":
                    {
                        // History is reloaded only while visible; otherwise onPageSelected reloads
                        // it when tab 0 is shown.
                        if (viewPager.getCurrentItem() == 0)
                        {
                            reloadHistoryFragment();
                        }
                        break;
                    }

                    case "com.draberel.download_manager.task_did_start_load":
                    {
                        break;
                    }

                    case "com.draberel.download_manager.task_did_error":
                    {
                        if (downloadedSizeInBytes >= 0 && historyItem != null)
                        {
                            // 0 bytes gives "start download error"; any larger size, such as 1024,
                            // gives "download error".
                            String reason = downloadedSizeInBytes == 0 ? "start download error" : "download error";
                            ErrorStatistic.sendErrorStatistic(this, historyItem.getRestoreUrl(), reason, errorDescription);
                        }
                        break;
                    }

                    case "com.draberel.download_manager.task_did_delete":
                    {
                        break;
                    }

                    case "com.draberel.download_manager.task_did_finish_load":
                    {
                        // Called for each finished download.
                        ReviewDialog.show(this);
                        break;
                    }
                }
            }
        }
    }

    private void startAppService()
    {
        final Intent serviceIntent = new Intent(this, SERVICE_CLASS);

        // The activity class, icon id and app title go to the service as extras.
        serviceIntent.putExtra("INTENT_MAIN_ACTIVITY_KEY", MainActivity.class);
        serviceIntent.putExtra("INTENT_APP_ICON_ID_KEY", R.drawable.ic_launcher);
        serviceIntent.putExtra("INTENT_APP_TITLE_KEY", getString(R.string.app_name));

        startService(serviceIntent);
    }

    private void stopAppService()
    {
        final Intent serviceIntent = new Intent(this, SERVICE_CLASS);
        stopService(serviceIntent);
    }

    private void exitWithDialog()
    {
        // Confirmation is asked only while downloads are running; confirming deletes all tasks and
        // exits, and cancel keeps the app open.
        if (DownloadManagerInstance.getInstance() != null && DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0)
        {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

            dlgAlert.setMessage(getString(R.string.exit_dialog));
            dlgAlert.setTitle(getString(R.string.action_exit));
            dlgAlert.setCancelable(true);

            dlgAlert.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    DownloadManagerInstance.getInstance().deleteAllTasks();
                    exit();
                }
            });
            dlgAlert.setNegativeButton(android.R.string.cancel, null);
            dlgAlert.create().show();
        }
        else
        {
            exit();
        }
    }

    private void exit()
    {
        // The service is stopped first, then the activity finishes and the process ends.
        stopAppService();
        finish();
        System.exit(0);
    }

    private void registerDownloadManagerReceiver()
    {
        // A new receiver is created on each resume and paired with the unregister in onPause.
        downloadManagerBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                downloadServiceOnReceive(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draberel.download_manager.history_did_updat");
        intentFilter.addAction("com.draberel.download_manager.task_did_start_load");
        intentFilter.addAction("com.draberel.download_manager.task_did_finish_load");
        intentFilter.addAction("com.draberel.download_manager.task_did_error");
        intentFilter.addAction("com.draberel.download_manager.task_did_delete");
        registerReceiver(downloadManagerBroadcastReceiver, intentFilter);
    }

    private void unregisterDownloadManagerReceiver()
    {
        if (downloadManagerBroadcastReceiver != null)
        {
            unregisterReceiver(downloadManagerBroadcastReceiver);
            downloadManagerBroadcastReceiver = null;
        }
    }

    private boolean checkPermissions()
    {
        boolean isGranted = true;

        // Both permissions are requested when either is denied; the answer comes back to
        // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            isGranted = false;
        }

        return isGranted;
    }

}
