/*
 * Forwards each click to PlayerOverlay.openColorPicker along with the activity, both buttons, the
 * ThemeManager and the color picker view captured at construction, so one listener carries
 * everything the picker needs.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import app.diff.ThemeManager;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.ui.colorpicker.ColorPickerView;

public final class ColorPickerClickListener implements View.OnClickListener
{
	public final ActivityMain activity;
	public final Button button;
	public final ThemeManager pickerState;
	public final ColorPickerView colorPicker;
	public final Button otherButton;

	public ColorPickerClickListener(ActivityMain activity, Button button,
			ThemeManager pickerState, ColorPickerView colorPicker,
			Button otherButton)
	{
		this.activity = activity;
		this.button = button;
		this.pickerState = pickerState;
		this.colorPicker = colorPicker;
		this.otherButton = otherButton;
	}

	@Override
	public final void onClick(View v)
	{
		// The clicked view is passed last, after the references fixed in the constructor.
		PlayerOverlay.openColorPicker(activity, button, pickerState,
				colorPicker, otherButton, v);
	}
}
