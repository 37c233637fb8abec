package mr.dzianis.music_player.ui.th.vp;

import android.content.Context;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import app.diff.PreferenceTints;

/** A PreferenceCategory whose row takes the app theme's colours when it is bound. */
public class ThePreferenceCategory extends PreferenceCategory {
	/**
	 * With only this constructor, the category is made in code, not inflated from XML.
	 */
	public ThePreferenceCategory(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		// The base binding runs first, and the theme's colours are then applied over it.
		super.onBindViewHolder(holder);
		PreferenceTints.applyPreferenceTheme(holder);
	}
}
