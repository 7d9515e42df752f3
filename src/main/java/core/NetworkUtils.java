/*
 * Reports whether Wi-Fi is connected.
 */
package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null on a device without Wi-Fi, which counts as not connected.
        return info != null && info.isConnected();
    }
}
