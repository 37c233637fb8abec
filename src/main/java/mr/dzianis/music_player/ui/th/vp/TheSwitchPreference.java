package mr.dzianis.music_player.ui.th.vp;

import android.content.Context;

import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceViewHolder;

import app.diff.PreferenceTints;

/** A SwitchPreferenceCompat whose row takes the app theme's colours when it is bound. */
public class TheSwitchPreference extends SwitchPreferenceCompat {
	/**
	 * With only this constructor, the switch is made in code, not inflated from XML.
	 */
	public TheSwitchPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		// The base binding runs first, and the theme's colours are then applied over the switch
		// row.
		super.onBindViewHolder(holder);
		PreferenceTints.applyPreferenceTheme(holder);
	}
}
