package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads, which is an ad service that cannot be had here (see README). It
 * loads and shows plain placeholder ads so that the app's ad code runs.
 */
public class MobileAds {
	private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

	public static RequestConfiguration getRequestConfiguration() {
		return configuration;
	}

	public static void setRequestConfiguration(RequestConfiguration config) {
		configuration = config;
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		// Calls back before returning, unlike the real SDK.
		listener.onInitializationComplete(new InitializationStatus());
	}
}
