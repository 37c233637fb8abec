package app.util;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.a_2;

/**
 * Wraps the Firebase crash and analytics clients and turns both on as soon as it is constructed.
 */
public class AnalyticsTracker {
	private final a_2 crashlytics;
	private final FirebaseAnalytics analytics;

	public AnalyticsTracker(Context context) {
		crashlytics = a_2.b();
		analytics = FirebaseAnalytics.getInstance(context);
		enableAll();
	}

	private void applyAnalyticsFlag(boolean analyticsEnabled) {
		analytics.c(analyticsEnabled);
	}

	private void applyCrashlyticsFlag(boolean crashlyticsEnabled) {
		crashlytics.f(crashlyticsEnabled);
	}

	// Clears collected data of the services that were switched off
	private void resetDisabled(boolean crashlyticsDisabled, boolean analyticsDisabled) {
		if(crashlyticsDisabled) {
			crashlytics.a();
		}
		if(analyticsDisabled) {
			analytics.b();
		}
	}

	/**
	 * Applies the user's choice, clears data of any service turned off, and reports whether any
	 * was turned off.
	 */
	public boolean updateConsent(boolean crashlyticsEnabled, boolean analyticsEnabled) {
		// Marks the consent as answered before applying it.
		AppPrefs.setListState(1);
		boolean anyDisabled = !crashlyticsEnabled || !analyticsEnabled;
		applyCrashlyticsFlag(crashlyticsEnabled);
		applyAnalyticsFlag(analyticsEnabled);
		resetDisabled(!crashlyticsEnabled, !analyticsEnabled);
		return anyDisabled;
	}

	public com.google.firebase.analytics.FirebaseAnalytics getFirebase() {
		return analytics;
	}

	public a_2 getCrashlytics() {
		return crashlytics;
	}

	public boolean enableAll() {
		applyCrashlyticsFlag(true);
		applyAnalyticsFlag(true);
		return true;
	}

	/**
	 * Always false, whatever consent was given.
	 */
	public boolean isTrackingDisabled() {
	    return false;
	}

}
