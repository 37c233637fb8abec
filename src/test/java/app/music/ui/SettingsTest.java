package app.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppPrefs;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityController<ActivityMain> controller;

	private PlayerPrefsFragment open() {
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		PlayerPrefsFragment fragment = new PlayerPrefsFragment();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private static Dialog click(PlayerPrefsFragment f, String key) {
		Preference pref = f.findPreference(key);
		pref.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsItsPreferencesInTheirGroups() {
		PlayerPrefsFragment f = open();
		assertEquals(10, f.getPreferenceScreen().getPreferenceCount());
		assertNotNull(f.findPreference("p_min_duration"));
		assertNotNull(f.findPreference("p_locale"));
		assertNotNull(f.findPreference("p_noti_l_dark"));
		assertEquals("English", f.findPreference("p_locale").getSummary().toString());
	}

	@Test
	public void minimumDurationIsStoredAndShown() {
		PlayerPrefsFragment f = open();
		Dialog dialog = click(f, "p_min_duration");
		EditText field = ((TextInputLayout) dialog.findViewById(R.id.inputLayout)).getEditText();
		field.setText("1");
		dialog.findViewById(R.id.positiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1000, AppPrefs.getMinDuration());
		assertEquals(f.getString(ResourceIds.minDurationFormat, 1), f.findPreference("p_min_duration").getSummary().toString());
		assertEquals("Min. 1 s", ((Button) controller.get().findViewById(R.id.minDuration)).getText().toString());
	}

	@Test
	public void nowPlayingScreenChoiceIsStored() {
		click(open(), "p_now_playing").findViewById(R.id.imageRight).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, AppPrefs.getNowPlaying());
	}

	@Test
	public void languageChoiceIsStoredAndRebuildsTheScreen() {
		PlayerPrefsFragment f = open();
		ActivityMain before = controller.get();
		ListView list = click(f, "p_locale").findViewById(R.id.list);
		list.performItemClick(list.getChildAt(7), 7, list.getItemIdAtPosition(7));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("ru", AppPrefs.getLocale());
		assertTrue(controller.get() != before || before.isFinishing() || before.isDestroyed());
	}

	@Test
	public void transparentNotificationForcesTheDarkLayout() {
		PlayerPrefsFragment f = open();
		TwoStatePreference transparent = f.findPreference("p_noti_b_transparent");
		TwoStatePreference dark = f.findPreference("p_noti_l_dark");
		f.findPreference("p_noti_old_style").performClick();
		transparent.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(transparent.isChecked());
		assertTrue(dark.isChecked());
		assertTrue(AppPrefs.notiDarkLayout);
		assertTrue(AppPrefs.getPrefs().getBoolean("p_noti_l_dark", false));
	}
}
