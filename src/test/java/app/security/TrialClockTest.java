/*
 * Moves the package's recorded install time and checks the trial clock against it. Six days back
 * is inside the trial, eight days back is expired, and a time in the future is not an active
 * trial.
 */
package app.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mr.dzianis.music_player.App;

@RunWith(RobolectricTestRunner.class)
public class TrialClockTest {
	@Test
	public void trialRunsSevenDaysFromInstallation() {
		App app = App.instance();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
		TrialClock clock = app.getTrialClock();
		info.firstInstallTime = now - 6 * day;
		// The same clock object answers differently after each change, so it reads the install
		// time on every call.
		assertTrue(clock.isTrialActive());
		assertFalse(clock.isExpired());
		info.firstInstallTime = now - 8 * day;
		assertTrue(clock.isExpired());
		info.firstInstallTime = now + day;
		assertFalse(clock.isTrialActive());
		assertFalse(app.getSettings().isUnlocked());
	}
}
