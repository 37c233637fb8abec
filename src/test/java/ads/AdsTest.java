/*
 * Robolectric tests of the main screen's ads: the banner placeholder, and AdManager's interstitial
 * spacing and teardown. Each test first starts ActivityMain through startMainScreen, which drives
 * the main looper until the banner has a child view, and then builds its own AdManager where it
 * needs one.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPrefs;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/** The main screen of a user who answered the age question, once its ads have started. */
	private static ActivityMain startMainScreen() throws InterruptedException {
		// Stored before setup, so the activity reads it when it is created.
		AppPrefs.setUpdateBlockedDate(0L);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		AdView adView = activity.findViewById(R.id.adView);
		// Polls up to 100 times, 10 ms apart, running due main-looper tasks each time. After about
		// a second it returns even without an ad child, and the asserts then fail.
		for (int i = 0; i < 100 && adView.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void bannerShowsItsPlaceholderAdOnTheMainScreen() throws InterruptedException {
		ActivityMain activity = startMainScreen();
		AdView adView = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ((View) adView.getParent()).getVisibility());
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Ad", ((TextView) adView.getChildAt(0)).getText().toString());
		// The banner shows while adContainer stays gone.
		assertEquals(View.GONE, activity.findViewById(R.id.adContainer).getVisibility());
	}

	@Test
	public void interstitialsKeepTheirSpacing() throws InterruptedException {
		ActivityMain activity = startMainScreen();
		AdManager ads = new AdManager(activity);
		ads.createBanner();
		ads.setEnabled(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ads.showIfAllowed(false));
		shadowOf(Looper.getMainLooper()).idle();
		// A second request with false right after the first is refused, yet true still gets past
		// the spacing.
		assertFalse(ads.showIfAllowed(false));
		assertTrue(ads.showIfAllowed(true));
	}

	@Test
	public void adsClosedWhileAnInterstitialLoadsLetTheLoadEndQuietly() throws InterruptedException {
		ActivityMain activity = startMainScreen();
		AdManager ads = new AdManager(activity);
		ads.createBanner();
		ads.setEnabled(true);
		// destroy comes before the looper runs, so the load that setEnabled started ends on a
		// destroyed manager, and no interstitial can then be shown.
		ads.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ads.showIfAllowed(true));
	}
}
