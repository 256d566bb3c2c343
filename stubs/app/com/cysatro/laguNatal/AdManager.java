package com.cysatro.laguNatal;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * layout empty.
 */
final class AdManager {

    static void loadAd(final Activity activity, final LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
