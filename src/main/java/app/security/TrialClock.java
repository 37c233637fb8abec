package app.security;

import android.content.Context;
import android.content.pm.PackageManager;

/** The trial behind App.getTrialClock(): it runs for seven days from the app's installation. */
public class TrialClock {
	/**
	 * Seven days in ms: 604,800,000.
	 */
	static final long TRIAL_LENGTH = 7 * 24 * 60 * 60 * 1000L;
	private final Context context;

	public TrialClock(Context context) {
		this.context = context;
	}

	private long getStart() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives a start of Long.MAX_VALUE, so now >= start fails and no
			// trial runs.
			return Long.MAX_VALUE;
		}
	}

	/** Active from the installation for TRIAL_LENGTH; a clock set before the installation ends it. */
	public boolean isTrialActive() {
		final long now = System.currentTimeMillis(), start = getStart();
		return now >= start && now - start < TRIAL_LENGTH;
	}

	public boolean isExpired() {
		return !isTrialActive();
	}
}
