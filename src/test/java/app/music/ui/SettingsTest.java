/*
 * Exercises the player's preference screen: its layout, the values its dialogs write, the
 * notification switches, and the language choice. The language choice must retranslate the main
 * screen, the main menu and the settings panel. There are two ways in: open adds the fragment
 * straight onto the activity's content, while openSettingsPanel goes through the main menu as a
 * user does.
 */
package app.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.util.AppPrefs;
import app.util.LocaleHelper;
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

	/**
	 * Clicks a preference and returns the dialog it opened, after one idle so that the dialog is
	 * shown.
	 */
	private static Dialog click(PlayerPrefsFragment f, String key) {
		Preference pref = f.findPreference(key);
		pref.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsItsPreferencesInTheirGroups() {
		PlayerPrefsFragment f = open();
		// getPreferenceCount counts only the screen's direct children, so preferences nested
		// inside them do not add to the 10.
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
		// Typing 1 stores 1000, so the field is read in seconds and kept in milliseconds; the
		// summary and the main screen's button both show the new value.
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

	/** The settings panel as the main menu opens it; the menu stays the latest popup. */
	private static PlayerPrefsFragment openSettingsPanel(ActivityMain activity) {
		activity.findViewById(R.id.menuButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the settings item, found by the
		// menu_settings string id used as the item id.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.menu_settings));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return (PlayerPrefsFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.prefsContainer);
	}

	/** Each offered language that res holds, chosen in the settings panel, then English again. */
	@Test
	public void eachLanguageChosenInTheSettingsPanelTranslatesTheScreen() {
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		// A code's index in this list is used as its row position in the language dialog, so this
		// order must match the dialog's rows.
		List<String> offered = Arrays.asList("be", "be.XX", "el", "en", "es", "it", "pt", "ru", "tr", "uk", "zh");
		List<String> codes = new ArrayList<>();
		for (String code : offered) {
			Locale locale = LocaleHelper.parseLocale(code);
			// Only codes whose res folder exists are tried; the folder name follows Android's
			// values-language or values-language-rCOUNTRY form.
			if (new File("src/main/res/values-" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry())).isDirectory()) codes.add(code);
		}
		// English is chosen last, so the run ends back in English.
		codes.add("en");
		for (String code : codes) {
			// Earlier dialogs are dismissed so that the latest dialog is the one this round opens.
			for (Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
			ListView list = click(openSettingsPanel(controller.get()), "p_locale").findViewById(R.id.list);
			int index = offered.indexOf(code);
			// setSelection scrolls the row into view, because the list has child views only for
			// visible rows.
			list.setSelection(index);
			shadowOf(Looper.getMainLooper()).idle();
			// Converts the adapter position to a child index: with index 9 and first visible row
			// 4, the tapped child is 5.
			list.performItemClick(list.getChildAt(index - list.getFirstVisiblePosition()), index, list.getItemIdAtPosition(index));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			ActivityMain activity = controller.get();
			Configuration config = new Configuration();
			config.setLocale(LocaleHelper.parseLocale(code));
			// The expected strings come from a context set to the chosen locale, not from the
			// activity under test.
			Context expected = activity.getApplicationContext().createConfigurationContext(config);
			// Only English may give Albums here, so a language whose tab_albums still equals the
			// English text fails instead of passing unnoticed.
			assertEquals(code, code.equals("en"), expected.getString(R.string.tab_albums).equals("Albums"));
			assertEquals(code, expected.getString(R.string.tab_albums), ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getText().toString());
			PlayerPrefsFragment f = openSettingsPanel(activity);
			assertEquals(code, expected.getString(R.string.menu_settings), ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
			assertEquals(code, expected.getString(R.string.st_title_library), f.getPreferenceScreen().getPreference(0).getTitle().toString());
			assertEquals(code, expected.getString(R.string.st_locale), f.findPreference("p_locale").getTitle().toString());
			// Closes the settings panel before the next round opens it again.
			activity.getSlidePanels().removeAll(false);
		}
	}

	@Test
	public void transparentNotificationForcesTheDarkLayout() {
		PlayerPrefsFragment f = open();
		TwoStatePreference transparent = f.findPreference("p_noti_b_transparent");
		TwoStatePreference dark = f.findPreference("p_noti_l_dark");
		f.findPreference("p_noti_old_style").performClick();
		// The old-style switch is toggled first; the checks cover both the in-memory flag and the
		// stored preference.
		transparent.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(transparent.isChecked());
		assertTrue(dark.isChecked());
		assertTrue(AppPrefs.notiDarkLayout);
		assertTrue(AppPrefs.getPrefs().getBoolean("p_noti_l_dark", false));
	}
}
