package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Crashlytics, which cannot be reached from here: it keeps the reports and log
 * lines it is given while collection is on, and drops them when unsent reports are deleted.
 */
public final class FirebaseCrashlytics {
	private static FirebaseCrashlytics instance;
	private boolean collectionEnabled = true;
	public final List<Throwable> reports = new ArrayList<>();
	public final List<String> lines = new ArrayList<>();

	public static synchronized FirebaseCrashlytics getInstance() {
		if (instance == null) instance = new FirebaseCrashlytics();
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void deleteUnsentReports() {
		reports.clear();
		lines.clear();
	}

	public void recordException(Throwable throwable) {
		// Kept in memory here; the real SDK sends reports to Crashlytics.
		if (collectionEnabled) reports.add(throwable);
	}

	public void log(String message) {
		if (collectionEnabled) lines.add(message);
	}
}
