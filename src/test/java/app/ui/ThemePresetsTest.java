/*
 * Checks theme presets and one setup dialog through ActivityMain under Robolectric. Tests open
 * dialogs through PlayerOverlay, act on the latest dialog and compare the main root's background
 * with entry 17 of ThemeColors.buildColors. editors finds any open colour editor by scanning every
 * view the shadow window manager holds for the picker's colour view. click and idle move the main
 * looper half a second on after each step, and unpaid clears the billing flag after each test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.themes.ThemeSource;
import app.util.AppPrefs;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.R;
import mr.dzianis.music_player.ui.colorpicker.ColorPickerView;
import store.BillingService;

@RunWith(RobolectricTestRunner.class)
public class ThemePresetsTest {

	@After
	public void unpaid() {
		// setPaid is called statically, so it is cleared after every test whatever that test set.
		BillingService.setPaid(false);
	}

	private static void idle() {
		// Moves the main looper's clock half a second forward and runs what comes due, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static int background(ActivityMain activity) {
		// Expects a plain ColorDrawable; any other background would fail the cast.
		return ((ColorDrawable) activity.findViewById(R.id.mainRoot).getBackground()).getColor();
	}

	private static Dialog click(int viewId) {
		// Clicks in whichever dialog is latest at the call and returns that one, even if the click
		// opens another.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(viewId).performClick();
		idle();
		return dialog;
	}

	private static List<View> editors(ActivityMain activity) {
		List<View> found = new ArrayList<>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
			if (v.findViewById(R.id.pickerColorView) != null) found.add(v);
		}
		return found;
	}

	private static void input(Dialog dialog, String text) {
		((TextInputLayout) dialog.findViewById(R.id.inputLayout)).getEditText().setText(text);
	}

	@Test
	public void pickingAnotherPresetRecoloursTheMainScreen() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The first screen starts in the colours built with true as the second argument.
		assertEquals(ThemeColors.buildColors(AppPrefs.defaultThemeColor, true)[17], background(activity));
		PlayerOverlay.showPlaylistPicker(activity);
		idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Item 1 of the picker gives the colours built with false, and the next check shows them
		// applied before any confirm.
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals(ThemeColors.buildColors(AppPrefs.defaultThemeColor, false)[17], background(activity));
		// Applying it is a premium job: refused while unpaid, the preview stays until the picker closes.
		BillingService.setPaid(true);
		click(R.id.positiveButton);
		// Confirming stores the preset resolved from "Dark" as the trial preset while the
		// background keeps the previewed colour.
		assertEquals(ThemeSource.resolve("Dark"), AppPrefs.getTrialPreset());
		assertEquals(ThemeColors.buildColors(AppPrefs.defaultThemeColor, false)[17], background(activity));
	}

	@Test
	public void editedColoursAreSavedAsAPresetThatOutlivesARestart() {
		BillingService.setPaid(true);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		PlayerOverlay.showPlaylistPicker(activity);
		idle();
		// The picker's apply button asks a name for the built-in preset, then opens the editor.
		Dialog picker = ShadowDialog.getLatestDialog();
		((android.view.ViewGroup) picker.findViewById(R.id.buttonLayout)).getChildAt(0).performClick();
		idle();
		Dialog naming = ShadowDialog.getLatestDialog();
		input(naming, "Mine");
		click(R.id.positiveButton);
		// Opened with tips on: the tip's dialog stacks the editor over it again, and one editor is on screen.
		assertEquals(1, editors(activity).size());
		View editor = editors(activity).get(0);
		// The palette picks the colour to change (the main background), the hex input its value.
		editor.findViewById(R.id.pickerColorButton).performClick();
		idle();
		// The palette entry is the colour's index less 11, so 6 picks colour 17; the button's
		// label confirms the choice.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(17 - 11);
		idle();
		assertEquals(ThemeColors.nameFor(17), ((Button) editor.findViewById(R.id.pickerColorButton)).getText().toString());
		// A touch in the top third of the hue area, which is drawn at full saturation, picks full saturation.
		ColorPickerView colours = editor.findViewById(R.id.pickerColorView);
		float[] hsv = new float[3];
		// Lays the view out at 300 by 400 so the touch has a place; y 50 lies in the top third,
		// above 133.
		colours.layout(0, 0, 300, 400);
		colours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 50, 0));
		Color.colorToHSV(colours.getColor(), hsv);
		assertEquals(1f, hsv[1], 0.01f);
		// The colour is read while the finger is down; the up event ends the touch at the same
		// point.
		colours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 50, 0));
		editor.findViewById(R.id.pickerHexButton).performClick();
		idle();
		// ARGB hex: FF is full alpha, then the colour 123456.
		input(ShadowDialog.getLatestDialog(), "FF123456");
		click(R.id.positiveButton);
		// Confirming the hex dialog recolours the main background at once, before the editor is
		// confirmed.
		assertEquals(0xFF123456, background(activity));
		editor.findViewById(R.id.pickerConfirmButton).performClick();
		idle();
		// The editor's confirm opens another dialog, and its positive button closes the editor.
		click(R.id.positiveButton);
		assertEquals(0, editors(activity).size());
		// A restart: a new theme manager loads the chosen preset from storage.
		assertEquals(new ThemeSource("Mine", true), AppPrefs.getTrialPreset());
		// Colour 17, the main background, comes back as typed.
		assertEquals(0xFF123456, new ThemeManager().getConfig().getColor(17));
	}

	@Test
	public void theAgeQuestionWaitsForYearAndMonth() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		PlayerOverlay.showSleepTimer(activity, null);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button ok = dialog.findViewById(R.id.positiveButton);
		Spinner year = dialog.findViewById(R.id.yearSpinner);
		Spinner month = dialog.findViewById(R.id.monthSpinner);
		// OK stays disabled until both the year and the month spinner hold a choice.
		assertFalse(ok.isEnabled());
		year.setSelection(20);
		idle();
		assertFalse(ok.isEnabled());
		month.setSelection(3);
		idle();
		assertTrue(ok.isEnabled());
		ok.performClick();
		idle();
		// The stored code is only bounded below, by the year position chosen.
		assertTrue(AppPrefs.getUpdateBlockedCode() >= 20);
	}
}
