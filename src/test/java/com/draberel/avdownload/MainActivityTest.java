package com.draberel.avdownload;

import android.app.Application;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String urlField(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.editTextUrl)).getText().toString();
    }

    @Test
    public void sharedAndPastedTextReachUrlField() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://a.example/1");
        MainActivity activity = AppHost.start(send).get();
        assertEquals("http://a.example/1", urlField(activity));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "http://b.example/2"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_paste));
        assertEquals("http://b.example/2", urlField(activity));
    }

    @Test
    public void recommendedSiteOpensInAnotherAppOnly() {
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.RECOMMENDED_SITES[0]));
        for (String pkg : new String[]{app.getPackageName(), "org.browser"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommended_sites));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.browser", target.getComponent().getPackageName());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }
}
