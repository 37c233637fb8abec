/*
 * Checks that AppLogger sends events to FirebaseAnalytics and error reports to FirebaseCrashlytics
 * until the track loader's modes are turned off, and that a newly built AnalyticsTracker keeps
 * them off.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mr.dzianis.music_player.App;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
	@Test
	public void eventsAndReportsReachTheTrackerUntilConsentTurnsThemOff() {
		App app = App.instance();
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		AppLogger.logAdEvent(AppLogger.EVENT_SHOW, "_B");
		IllegalStateException error = new IllegalStateException("lost");
		AppLogger.logError(error);
		assertEquals("ad_show_B", analytics.events.get(analytics.events.size() - 1));
		assertTrue(crashlytics.reports.contains(error));

		// setModes returns true here, and what was recorded before is cleared too: both lists are
		// empty right after.
		assertTrue(app.getTrackLoader().setModes(false, false));
		AppLogger.logEvent(AppLogger.UPDATE_CHECK);
		AppLogger.report(error);
		assertTrue(analytics.events.isEmpty());
		assertTrue(crashlytics.reports.isEmpty());

		// A later start makes a new tracker: the refusal stays in force.
		new AnalyticsTracker(app);
		AppLogger.logEvent(AppLogger.UPDATE_CHECK);
		AppLogger.report(error);
		assertTrue(analytics.events.isEmpty());
		assertTrue(crashlytics.reports.isEmpty());
		// Turns both modes back on so later tests log again.
		app.getTrackLoader().setModes(true, true);
	}
}
