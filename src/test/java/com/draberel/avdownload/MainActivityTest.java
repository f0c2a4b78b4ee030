/*
 * Tests MainActivity as AppHost starts it: the starting tab and the notification tap, shared and
 * pasted text reaching the URL field, and how a recommended site is opened. Each test starts the
 * activity with its own intent. The download test serves a response that never completes until the
 * test releases it, so the task is still running when the notification is tapped.
 */
package com.draberel.avdownload;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.draberel.avdownload.common.Config;
import com.draberel.download_manager.DownloadManagerInstance;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the Grabber URL field as plain text.
     */
    private static String urlField(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.editTextUrl)).getText().toString();
    }

    /**
     * The app starts on Grabber, starts its service with the notification's extras, and when the
     * notification is tapped during a download, the service connection's delegate call opens Downloads.
     */
    @Test
    public void startsOnGrabberAndNotificationOpensDownloads() throws Exception {
        // Keeps the /slow.mp4 handler from finishing its response until countDown at the end of
        // the test.
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = AppHost.startServer();
        server.createContext("/slow.mp4", exchange -> {
            // The handler declares 10 bytes, sends and flushes 1, then blocks. The client sees a
            // download that has started but cannot complete.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write(1);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("History Grabber Downloads", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        // With three tabs titled in this order, index 1 is Grabber, which is the expected starting
        // tab.
        assertEquals(1, pager.getCurrentItem());

        String file = new File(activity.getCacheDir(), "slow.mp4").getPath();
        activity.downloadMediaFile("http://page", AppHost.baseUrl(server) + "/slow.mp4", "slow", file);
        // Grabber is selected again here, so a later switch to index 2 can only come from the
        // notification intent.
        pager.setCurrentItem(1);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after work off the test thread, so the looper is polled until
        // exactly one is shown.
        AppHost.waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("AVDownload", notification.extras.getString(Notification.EXTRA_TITLE));

        // Delivers the notification's saved content intent as a new intent to the paused activity,
        // the way tapping it would.
        controller.pause().newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        AppHost.idle();
        assertEquals(2, pager.getCurrentItem());
        // The test cleans up in this order: it removes the queued task, lets the blocked handler
        // close its exchange, and then stops the server, so no handler thread is left waiting.
        DownloadManagerInstance.getInstance().deleteAllTasks();
        release.countDown();
        server.stop(0);
    }

    @Test
    public void sharedAndPastedTextReachUrlField() {
        // This is the intent a browser's Share sends: ACTION_SEND, type text/plain, with the URL
        // as EXTRA_TEXT.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://a.example/1");
        MainActivity activity = AppHost.start(send).get();
        assertEquals("http://a.example/1", urlField(activity));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "http://b.example/2"));
        // The Paste action is expected to replace the field's text with the clipboard's plain
        // text.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_paste));
        assertEquals("http://b.example/2", urlField(activity));
    }

    @Test
    public void recommendedSiteOpensInAnotherAppOnly() {
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        Application app = RuntimeEnvironment.getApplication();
        // Two resolvers are registered for the VIEW intent of the first recommended site: the
        // app's own package and another browser package.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.RECOMMENDED_SITES[0]));
        for (String pkg : new String[]{app.getPackageName(), "org.browser"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommended_sites));
        // Picks the first entry of the recommended-sites dialog, which is the site the resolvers
        // were registered for.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.browser", target.getComponent().getPackageName());
        // The test expects a chooser whose target is the other browser, with no extra initial
        // intents, so the app's own activity is not offered.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }
}
