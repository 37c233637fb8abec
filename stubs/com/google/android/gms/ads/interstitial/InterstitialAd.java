package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.PlaceholderAd;

/** Stand-in for Google Mobile Ads (see README): a full-screen placeholder ad between screens. */
public class InterstitialAd {
	private FullScreenContentCallback callback;

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		// Always succeeds without fetching anything, where the real SDK can call onAdFailedToLoad.
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity) {
		PlaceholderAd.show(activity, "Ad", callback, null);
	}
}
