package com.draberel.avdownload;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the host: mvn -q test -Dtest=AppLauncher [-Durl=...]. With -Durl the URL is
 * shared to the app as a browser's Share would. Prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        }
        MainActivity activity = AppHost.start(intent).get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println("Tabs: " + tabs);
        System.out.println("Selected tab: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        System.out.println("URL field: " + ((EditText) activity.findViewById(R.id.editTextUrl)).getText());
    }
}
