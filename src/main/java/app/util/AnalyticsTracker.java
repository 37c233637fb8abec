package app.util;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Wraps the Firebase crash and analytics clients; each keeps its own collection switch from one
 * start to the next.
 */
public class AnalyticsTracker {
	private final FirebaseCrashlytics crashlytics;
	private final FirebaseAnalytics analytics;

	public AnalyticsTracker(Context context) {
		crashlytics = FirebaseCrashlytics.getInstance();
		analytics = FirebaseAnalytics.getInstance(context);
	}

	private void applyAnalyticsFlag(boolean analyticsEnabled) {
		analytics.setAnalyticsCollectionEnabled(analyticsEnabled);
	}

	private void applyCrashlyticsFlag(boolean crashlyticsEnabled) {
		crashlytics.setCrashlyticsCollectionEnabled(crashlyticsEnabled);
	}

	// Clears collected data of the services that were switched off
	private void resetDisabled(boolean crashlyticsDisabled, boolean analyticsDisabled) {
		if(crashlyticsDisabled) {
			crashlytics.deleteUnsentReports();
		}
		if(analyticsDisabled) {
			analytics.resetAnalyticsData();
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

	/** The consent dialog (PlaybackDialogs.showModesDialog) applies its two choices under this name. */
	public boolean setModes(boolean crashlyticsEnabled, boolean analyticsEnabled) {
		return updateConsent(crashlyticsEnabled, analyticsEnabled);
	}

	public com.google.firebase.analytics.FirebaseAnalytics getFirebase() {
		return analytics;
	}

	public FirebaseCrashlytics getCrashlytics() {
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
