package com.dradevan.music;

import android.app.Activity;
import android.widget.LinearLayout;

/*
 * Stand-in for the ad network's loader, which is not rebuilt here: it shows no ad, so the ad
 * layouts stay empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdSize adSize) {
    }

    public static void onActivityStop(Activity activity) {
    }

}
