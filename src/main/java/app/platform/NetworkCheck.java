/*
 * Asks the system's ConnectivityManager for the active network and gives true only when one exists
 * and is connected; a missing service or no active network gives false.
 */
package app.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mr.dzianis.music_player.App;

/** Whether the device has a connected network. */
public abstract class NetworkCheck {
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
