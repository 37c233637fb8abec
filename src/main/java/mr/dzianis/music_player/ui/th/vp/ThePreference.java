package mr.dzianis.music_player.ui.th.vp;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.diff.PreferenceTints;

/** A Preference whose row takes the app theme's colours when it is bound. */
public class ThePreference extends Preference {
	/**
	 * With only this constructor, the preference is made in code, not inflated from XML.
	 */
	public ThePreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		// The base binding runs first, and the theme's colours are then applied over it.
		super.onBindViewHolder(holder);
		PreferenceTints.applyPreferenceTheme(holder);
	}
}
