package app.util;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import mr.dzianis.music_player.ui.th.vp.ThePreference;
import mr.dzianis.music_player.ui.th.vp.ThePreferenceCategory;
import mr.dzianis.music_player.ui.th.vp.TheSwitchPreference;

/**
 * Helpers that build themed preferences with fixed settings applied before the key and labels.
 */
public abstract class PreferenceFactory {
	public static ThePreference createPreference(Context cx, String key, int titleRes, int summaryRes) {
		ThePreference pref = new ThePreference(cx);
		pref.C0(false);
		pref.v0(false);
		pref.w0(key);
		// A resource id of 0 means no title or summary is set.
		if(titleRes != 0) {
			pref.G0(titleRes);
		}
		if(summaryRes != 0) {
			pref.D0(summaryRes);
		}
		return pref;
	}

	public static ThePreferenceCategory createCategory(Context cx, PreferenceScreen screen, int titleRes, String key) {
		ThePreferenceCategory cat = new ThePreferenceCategory(cx);
		cat.C0(false);
		cat.v0(false);
		// A category key is optional; preferences need one.
		if(key != null) {
			cat.w0(key);
		}
		cat.G0(titleRes);
		screen.N0(cat);
		return cat;
	}

	public static void createGroup(Context ctx, PreferenceScreen screen, int title, String key, Preference...items) {
		// The category is added to the screen before its items, which go into it in the given
		// order.
		PreferenceGroup grp = createCategory(ctx, screen, title, key);
		for(Preference pref : items) {
			grp.N0(pref);
		}
	}

	public static TwoStatePreference createSwitchPreference(Context ctx, String key, int titleRes, int summaryRes, boolean defv) {
		TheSwitchPreference pref = new TheSwitchPreference(ctx);
		pref.C0(false);
		pref.v0(false);
		pref.w0(key);
		if(titleRes != 0) {
			pref.G0(titleRes);
		}
		if(summaryRes != 0) {
			pref.D0(summaryRes);
		}
		pref.q0(defv);
		return pref;
	}
}
