/*
 * Checks the number dialog from TextInputDialogs under Robolectric. Each round opens the dialog
 * with a last value and checks that the field is prefilled with it. It then types new text,
 * presses the positive button and runs the main looper, so the callback appends any reported
 * number to values. The list lives for the whole test, so later assertions still see earlier
 * results.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mr.dzianis.music_player.R;

@RunWith(RobolectricTestRunner.class)
public class TextInputDialogsTest {
	/**
	 * Collects each number the dialog's callback reports. JUnit builds a new test object for every
	 * test method, so this list starts empty in each test.
	 */
	private final List<Integer> values = new ArrayList<>();

	private void enterAndConfirm(AppCompatActivity activity, long lastValue, String text) {
		TextInputDialogs.showLongInputDialog(activity, 0, R.string.ok, lastValue, values::add);
		// Runs pending main-thread work before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = ((TextInputLayout) dialog.findViewById(R.id.inputLayout)).getEditText();
		assertEquals(Long.toString(lastValue), field.getText().toString());
		field.setText(text);
		dialog.findViewById(R.id.positiveButton).performClick();
		// Gives the looper 100 ms of time, so work the click posted has run before the caller
		// checks values.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void numberDialogHandsBackTheNumberAndNothingForAnEmptyField() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// A last value of 5 and a typed 42 differ, so 42 is reported.
		enterAndConfirm(activity, 5, "42");
		assertEquals(List.of(42), values);
		// An empty field reads as 0, which is no change from a last value of 0: nothing is reported.
		enterAndConfirm(activity, 0, "");
		assertEquals(List.of(42), values);
	}
}
