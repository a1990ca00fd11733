/*
 * Reports whether a network is available or connected, using the active network looked up through
 * a context that setContext stores in a static field.
 */
package com.soldetro.myheartwillgoon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity, through the application context the app gives it when
 * it starts. Without one, the device counts as offline.
 */
public final class ConnectivityUtils {

    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void setContext(Context context) {
        // Stores the application context rather than the one passed in, so the static field
        // doesn't keep an activity alive; a null argument throws here.
        appContext = context.getApplicationContext();
    }

    /** Whether a network is there to connect through. */
    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isAvailable();
    }

    /** Whether the device is connected. */
    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * Looked up afresh on every call, so the answers follow network changes; null when no context
     * was set, the service is absent or no network is active, and both checks then return false.
     */
    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
