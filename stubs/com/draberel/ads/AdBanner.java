/*
 * Stand-in for the ad service's banner, which is not rebuilt: an empty view that shows nothing.
 */
package com.draberel.ads;

import android.content.Context;
import android.view.View;

public class AdBanner {
    private final View view;

    AdBanner(Context context) {
        view = new View(context);
    }

    public View getView() {
        return view;
    }

    public void show() {
    }
}
