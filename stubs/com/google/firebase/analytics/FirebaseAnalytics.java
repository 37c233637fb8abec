package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which cannot be reached from here: it keeps the events it is given
 * while collection is on, and forgets them when its data is reset.
 */
public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private boolean collectionEnabled = true;
	public final List<String> events = new ArrayList<>();
	public final List<Bundle> params = new ArrayList<>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void resetAnalyticsData() {
		events.clear();
		params.clear();
	}

	public void logEvent(String name, Bundle bundle) {
		if (!collectionEnabled) return;
		// Kept in memory here; the real SDK uploads events instead.
		events.add(name);
		params.add(bundle);
	}
}
