/*
 * Announces the current track and play state to other apps by broadcast, in one of two formats
 * chosen by a mode shared by all instances. detectMode reads the mode from AppPrefs; when it is 1
 * and the scrobbler package is enabled, it switches the current mode to 2. The constructor runs
 * detectMode, so each new instance checks again. notifyPlayback sends the standard music broadcast
 * in mode 1, the scrobbler-specific one in mode 2, and nothing in any other mode.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.model.Trip;

public class ScrobbleBroadcaster {
	private Context cx;
    private final String appPackage;
    private final String appName;

	/**
	 * defaultMode keeps the stored preference, while currentMode may be raised to 2 by detectMode.
	 */
	private static int defaultMode = 1;
	private static int currentMode = 1;

	public ScrobbleBroadcaster(Context cx) {
		this.cx = cx;
		appPackage = cx.getPackageName();
		appName = cx.getString(cx.getApplicationInfo().labelRes);
		detectMode(cx);
	}

	public static boolean isPackageInstalled(Context cx, String packageName) {
		return UiUtils.isPackageEnabled(cx, packageName);
	}

	// Mode 1 sends the standard music broadcasts; mode 2 targets the scrobbler app when it is installed
	public static void detectMode(Context cx) {
		currentMode = defaultMode = AppPrefs.getScrobbler();
		if(defaultMode == 1) {
			if(ScrobbleBroadcaster.isPackageInstalled(cx, "com.adam.aslfms")) {
				currentMode = 2;
			}
		}
	}

	/**
	 * State 0 maps to metachanged, states 1 to 3 map to playstatechanged, and any other state
	 * sends nothing. The playing flag is true only for 0 and 1, so state 2 sends playstatechanged
	 * with playing false.
	 */
	private void sendStandardBroadcast(Trip trip, int state, int position) {
		String str;
		if(state == 0) {
			str = "com.android.music.metachanged";
		} else if(state == 1 || state == 2 || state == 3) {
			str = "com.android.music.playstatechanged";
		} else {
			return;
		}

		sendBroadcast(new Intent(str)
				.putExtra("playing", state == 0 || state == 1)
				.putExtra("artist", trip.headsign)
				.putExtra("album", trip.shortName)
				.putExtra("track", trip.serviceId)
				.putExtra("duration", trip.sequence)
				.putExtra("position", position));
	}

	/**
	 * The state is passed raw and no position is sent. Duration is divided by 1000 with integer
	 * division, so 215900 becomes 215.
	 */
	private void sendAslfmsBroadcast(Trip trip, int state) {
		sendBroadcast(new Intent("com.adam.aslfms.notify.playstatechanged")
				.putExtra("app-package", appPackage)
				.putExtra("app-name", appName)
				.putExtra("state", state)
				.putExtra("artist", trip.headsign)
				.putExtra("album", trip.shortName)
				.putExtra("track", trip.serviceId)
				.putExtra("duration", trip.sequence / 1000));
	}

	private void sendBroadcast(Intent intent) {
		UiUtils.sendBroadcastSafely(cx, intent);
	}

	/**
	 * Tries the store app scheme first, then the web page for the same package if no activity
	 * handles the scheme. A failure of the second attempt is ignored.
	 */
	public static void openPlayStore(Context cx, String packageName) {
		try {
			cx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException notFound) {
			try {
				cx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(
						"http://play.google.com/store/apps/details?id=" + packageName)));
			} catch (Throwable ex) {
			}
		}
	}

	public void notifyPlayback(Trip trip, int state, int position) {
		// A negative rowId means there is nothing to report, so no broadcast is sent.
		if (trip.rowId < 0) {
			return;
		}
		if(currentMode == 1) {
			sendStandardBroadcast(trip, state, position);
		} else
		if(currentMode == 2) {
			sendAslfmsBroadcast(trip, state);
		}
	}
}
