package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Part of the Google Mobile Ads stand-in (see README): a full-screen ad as a plain placeholder dialog. */
public final class PlaceholderAd {
	private PlaceholderAd() {
	}

	/** Shows the placeholder; onShown runs once it shows, and the callback hears of each event. */
	public static void show(Activity activity, String text, FullScreenContentCallback callback, Runnable onShown) {
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView view = new TextView(activity);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xFF37474F);
		view.setOnClickListener(v -> dialog.dismiss());
		dialog.setContentView(view);
		dialog.setOnDismissListener(d -> {
			if (callback != null) callback.onAdDismissedFullScreenContent();
		});
		dialog.show();
		if (callback != null) {
			callback.onAdShowedFullScreenContent();
			callback.onAdImpression();
		}
		if (onShown != null) onShown.run();
	}
}
