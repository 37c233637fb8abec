package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.PlaceholderAd;

/**
 * Stand-in for Google Mobile Ads (see README): a placeholder rewarded ad. Since a reward lifts a
 * gate, it earns nothing unless a test's own call to setEarnedAmount says so.
 */
public class RewardedAd {
	private static int earnedAmount;
	private FullScreenContentCallback callback;

	/** For tests only: the amount that the next shown ads earn. */
	public static void setEarnedAmount(int amount) {
		earnedAmount = amount;
	}

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		final int amount = earnedAmount;
		// The reward comes right after showing, not after the ad is watched as in the real SDK.
		PlaceholderAd.show(activity, "Rewarded ad", callback, amount <= 0 ? null : () -> listener.onUserEarnedReward(new RewardItem() {
			public int getAmount() {
				return amount;
			}

			public String getType() {
				return "reward";
			}
		}));
	}
}
