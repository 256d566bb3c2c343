package com.cysatro.laguNatal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks for callers that have no Context at hand; the app context is handed in
 * once by the service that needs them.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(final Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * Whether any network is connected; false before a context was set.
     */
    public static boolean isAvailable() {
        if (NetworkChecker.context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager)NetworkChecker.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
