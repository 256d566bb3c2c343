package com.cysatro.laguNatal;

import android.app.Activity;

/**
 * The source a screen's content comes from. The app keeps one source per screen class.
 */
final class ActivitySources {

    private ActivitySources() {
    }

    static int getSourceId(final Activity activity) {
        return activity.getClass().getName().hashCode();
    }
}
