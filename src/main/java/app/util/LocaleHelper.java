/*
 * Applies a user-chosen locale to contexts and caches several localized labels in static fields.
 * wrapContext reads the stored locale code, builds a localized configuration context when the code
 * is non-empty, and loads the labels from that context once. reset re-arms that load, so the next
 * wrapContext refreshes the labels. The other helpers read strings from a given context or from
 * the app's wrapped context.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import mr.dzianis.music_player.App;
import res.StringIds;

public abstract class LocaleHelper {
	public static String listName0 = Const.EMPTY_STRING, favoritesName = Const.EMPTY_STRING,
	listName2 = Const.EMPTY_STRING, listName3 = Const.EMPTY_STRING,
	listName4 = Const.EMPTY_STRING, appTitle = Const.EMPTY_STRING,
	lockScreenLabel = Const.EMPTY_STRING;
	/**
	 * True means the labels still need loading; loadLabels sets it false and reset sets it back to
	 * true.
	 */
	private static boolean initialized = true;

	/**
	 * A code like "pt.BR" splits at its first dot into language "pt" and country "BR". With no
	 * dot, the whole code is the language. A null code throws NullPointerException at indexOf.
	 */
	public static Locale parseLocale(String localeCode) {
		Locale locale;
		int separatorIndex = localeCode.indexOf('.');
		if (separatorIndex > -1) locale = new Locale(
				localeCode.substring(0, separatorIndex),
				localeCode.substring(separatorIndex + 1),
				Const.EMPTY_STRING);
		else locale = new Locale(localeCode, Const.EMPTY_STRING, Const.EMPTY_STRING);
		return locale;
	}

	private static void loadLabels(Context contextWrapper) {
		// Loads only once per reset, so later wrapContext calls keep the labels from the first
		// context.
		if (!initialized) return;
		initialized = false;
		listName0 = contextWrapper.getString(StringIds.preloadedLabel1);
		favoritesName = contextWrapper.getString(StringIds.preloadedLabel2);
		listName2 = contextWrapper.getString(StringIds.preloadedLabel3);
		listName3 = contextWrapper.getString(StringIds.preloadedLabel4);
		listName4 = contextWrapper.getString(StringIds.preloadedLabel5);
		appTitle = contextWrapper.getString(StringIds.preloadedLabel6);
		lockScreenLabel = contextWrapper.getString(StringIds.preloadedLabel7);
	}

	public static Context wrapContext(Context context) {
		String localeCode = AppPrefs.getLocale();
		if (!localeCode.isEmpty()) {
			context = createLocalizedContext(context, localeCode);
		}
		loadLabels(context);
		return context;
	}

	private static Context createLocalizedContext(Context context, String localeCode) {
		Locale locale = parseLocale(localeCode);
		// This also changes the JVM default locale, so locale-dependent formatting elsewhere
		// follows the chosen language.
		Locale.setDefault(locale);
		Configuration configuration = new Configuration();
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	public static void reset() {
		initialized = true;
	}

	public static String getAppString(int resourceId) {
		return App.getWrappedContext().getString(resourceId);
	}

	public static String getString(Context context, int resId) {
		return context instanceof Activity ? ((Activity) context).getString(resId) : context.getString(resId);
	}

	public static String getFormattedString(Context context, int formatArgsResId, Object ...formatArgs) {
		return context instanceof Activity ? ((Activity) context).getString(formatArgsResId, formatArgs) :
				context.getString(formatArgsResId, formatArgs);
	}

	static class Const {
		static final String EMPTY_STRING = "";
	}
}
