/*
 * Supplies the three tab pages in a fixed order (history, grabber, downloads) together with their
 * titles from a string array resource. The fragments are created once in the constructor and
 * returned by index, so the pager always receives the same instances.
 */
package com.draberel.avdownload.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.draberel.avdownload.R;
import com.draberel.avdownload.fragments.DownloadsFragment;
import com.draberel.avdownload.fragments.GrabberFragment;
import com.draberel.avdownload.fragments.HistoryFragment;

import java.util.ArrayList;

/**
 * Adapter for tabs view.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragmentList;
    private Context context;

    public TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        fragmentList = new ArrayList<>();
        fragmentList.add(new HistoryFragment());
        fragmentList.add(new GrabberFragment());
        fragmentList.add(new DownloadsFragment());
    }

    @Override
    public Fragment getItem(int index) {
        return fragmentList.get(index);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are looked up by position, so the tabs array must hold at least three entries in
        // the same order as fragmentList.
        String[] tabs = context.getResources().getStringArray(R.array.tabs);
        return tabs[position];
    }

}
