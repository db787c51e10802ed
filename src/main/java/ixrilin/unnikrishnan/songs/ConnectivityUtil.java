/*
 * Gets the application from ActivityThread.currentApplication, found by reflection, then asks
 * ConnectivityManager for the active network.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context: the process's application is asked for it.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network counts as not connected.
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure also answers not connected.
            return false;
        }
    }
}
