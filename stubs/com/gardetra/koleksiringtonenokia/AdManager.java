/*
 * Every call here is empty, so no ad ever loads.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the bridge to an ad network. No ad network is reached here: it shows no ad and
 * leaves the ad container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void init(Application application) {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
