/*
 * Builds settings entries in code with one shared look: no reserved icon space, and titles that
 * may wrap. Entries come back detached, except that createCategory attaches its category to the
 * screen at once. createGroup then fills that category with the given entries in argument order.
 */
package app.util;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import mr.dzianis.music_player.ui.th.vp.ThePreference;
import mr.dzianis.music_player.ui.th.vp.ThePreferenceCategory;
import mr.dzianis.music_player.ui.th.vp.TheSwitchPreference;

public abstract class PreferenceFactory {
	/**
	 * A resource id of 0 skips the title or summary, leaving it unset.
	 */
	public static ThePreference createPreference(Context cx, String key, int titleRes, int summaryRes) {
		ThePreference pref = new ThePreference(cx);
		pref.setIconSpaceReserved(false);
		pref.setSingleLineTitle(false);
		pref.setKey(key);
		if(titleRes != 0) {
			pref.setTitle(titleRes);
		}
		if(summaryRes != 0) {
			pref.setSummary(summaryRes);
		}
		return pref;
	}

	public static ThePreferenceCategory createCategory(Context cx, PreferenceScreen screen, int titleRes, String key) {
		ThePreferenceCategory cat = new ThePreferenceCategory(cx);
		cat.setIconSpaceReserved(false);
		cat.setSingleLineTitle(false);
		if(key != null) {
			cat.setKey(key);
		}
		cat.setTitle(titleRes);
		screen.addPreference(cat);
		return cat;
	}

	/**
	 * The category is added to the screen before any entry goes into it. With no items it stays an
	 * empty category.
	 */
	public static void createGroup(Context ctx, PreferenceScreen screen, int title, String key, Preference...items) {
		PreferenceGroup grp = createCategory(ctx, screen, title, key);
		for(Preference pref : items) {
			grp.addPreference(pref);
		}
	}

	/**
	 * defv is only the default. A value already stored under key takes precedence.
	 */
	public static TwoStatePreference createSwitchPreference(Context ctx, String key, int titleRes, int summaryRes, boolean defv) {
		TheSwitchPreference pref = new TheSwitchPreference(ctx);
		pref.setIconSpaceReserved(false);
		pref.setSingleLineTitle(false);
		pref.setKey(key);
		if(titleRes != 0) {
			pref.setTitle(titleRes);
		}
		if(summaryRes != 0) {
			pref.setSummary(summaryRes);
		}
		pref.setDefaultValue(defv);
		return pref;
	}
}
