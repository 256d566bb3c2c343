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
        final NetworkInfo info = NetworkChecker.activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Whether the connected network is Wi-Fi; false before a context was set.
     */
    public static boolean isWifiConnected() {
        final NetworkInfo info = NetworkChecker.activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        if (NetworkChecker.context == null) {
            return null;
        }
        final ConnectivityManager manager = (ConnectivityManager)NetworkChecker.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
