package com.google.android.gms.ads.rewarded;

/** Stand-in for Google Mobile Ads (see README): what a rewarded ad earned. */
public interface RewardItem {
	int getAmount();

	String getType();
}
