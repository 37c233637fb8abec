/*
 * Puts the install time eight days back, past the trial, then makes a gated choice in the playlist
 * picker. While unpaid, the choice must open the offer dialog and leave the preset alone. Once
 * BillingService reports paid, the same confirm must change the preset.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.themes.ThemeSource;
import app.util.AppPrefs;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;
import store.BillingService;

@RunWith(RobolectricTestRunner.class)
public class PremiumOfferTest {
	/**
	 * The paid flag is set through a static call, so it is reset after each test to keep later
	 * tests unpaid.
	 */
	@After
	public void unpaid() {
		BillingService.setPaid(false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void gatedJobOpensTheOfferUntilTheStoreAnswersPaid() {
		App app = App.instance();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L;
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ThemeSource before = AppPrefs.getTrialPreset();
		PlayerOverlay.showPlaylistPicker(activity);
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Picks row 0 when the stored preset is Dark, else row 1; the final assertNotEquals needs
		// this row to differ from the stored preset.
		shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(ThemeSource.resolve("Dark").equals(before) ? 0 : 1);
		idle();
		picker.findViewById(R.id.positiveButton).performClick();
		idle();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertNotSame(picker, offer);
		assertTrue(offer.isShowing());
		assertTrue(((TextView) offer.findViewById(R.id.offerStatus)).getText().toString().contains("No offers"));
		assertEquals(before, AppPrefs.getTrialPreset());
		offer.findViewById(R.id.positiveButton).performClick();
		idle();
		BillingService.setPaid(true);
		// The picker stays open behind the offer, so its button can be pressed again.
		picker.findViewById(R.id.positiveButton).performClick();
		idle();
		assertNotEquals(before, AppPrefs.getTrialPreset());
	}
}
