package com.cysatro.laguNatal;

import android.content.Context;

/**
 * The app's name, for the "listening to" share text.
 */
public class AppNameResolver {

    /** The string resource of the application's label, 0 when the label is no resource. */
    public static int getAppNameResId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of resId; the application's label when resId is 0 or -1 (not resolved). */
    public static String getAppName(final Context context, final int resId) {
        if (resId == 0 || resId == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(resId);
    }
}
