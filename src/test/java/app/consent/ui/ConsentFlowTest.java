/*
 * Drives a first start of the main screen through its age dialog and checks the end state: the
 * stored code, a visible frame around the ad view, and no dialog left showing. The main looper is
 * advanced by hand between steps, because queued and delayed work runs only when the test idles
 * it.
 */
package app.consent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.util.AppPrefs;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.R;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
	@Test
	public void freshStartAsksTheAgeThenRunsConsentToItsEnd() throws Exception {
		AppPrefs.setUpdateBlockedDate(Long.MIN_VALUE);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Four seconds of looper time lets delayed start-up work run, so that the latest dialog is
		// the age dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Dialog age = ShadowDialog.getLatestDialog();
		((Spinner) age.findViewById(R.id.yearSpinner)).setSelection(30);
		((Spinner) age.findViewById(R.id.monthSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		age.findViewById(R.id.positiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View adFrame = (View) activity.findViewById(R.id.adView).getParent();
		// Polls up to 100 times with a 10 ms real sleep each, so background work can post the
		// visibility change before the assertions run.
		for (int i = 0; i < 100 && adFrame.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(AppPrefs.getUpdateBlockedCode() >= 30);
		assertEquals(View.VISIBLE, adFrame.getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
