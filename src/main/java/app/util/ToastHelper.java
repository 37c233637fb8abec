/*
 * Shows the double-tap exit hint, creating its Toast once and reusing it.
 */
package app.util;

import android.widget.Toast;

import app.music.ui.ResourceIds;

public class ToastHelper {
	private long lastToastTime = 0;
	private Toast toast = null;
	
	private Toast getToast() {
		if (toast == null) toast = UiUtils.makeToast(ResourceIds.doubleTapExitHint, Toast.LENGTH_SHORT);
		return toast;
	}
	
	public boolean showThrottled() {
		long timeNow = System.currentTimeMillis();
		// A call within 555 ms of the last shown toast cancels it and returns false instead of
		// showing it again.
		boolean showToast = timeNow - lastToastTime > 555L;
		if (showToast) {
			lastToastTime = timeNow;
			getToast().show();
		} else {
			if (toast != null) toast.cancel();
		}
		return showToast;
	}
}
