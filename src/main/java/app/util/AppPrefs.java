/*
 * Keeps the player's settings in the app's default SharedPreferences, fetched lazily through
 * double-checked locking on a volatile field. Many settings are mirrored in static fields: loadAll
 * fills them once, loadPrefFlag refreshes a single one by key, and their setters change the field
 * and then persist it with apply. Other settings are read from or written to storage on every
 * call. Getters of mirrored fields return the field initialisers until loadAll has run. Source id,
 * index and position are also cached so that repeated saves of unchanged values skip the write.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.locator.Playlist;
import app.themes.ThemeSource;
import mr.dzianis.music_player.App;

public abstract class AppPrefs {
	/**
	 * Volatile so that a thread seeing a non-null reference in the unlocked check also sees a
	 * fully created instance.
	 */
	private static volatile SharedPreferences prefsInstance;
	private static final Object prefsLock = new Object();
	
	/**
	 * Mirrored settings keep these initial values until loadAll runs, and some differ from
	 * loadAll's own defaults: themeMode starts at -1 but loads as 1, and minDurationMs starts at
	 * 21 but loads as 21000.
	 */
	public static int themeMode = -1;
	public static int themeAccent = 0;
	public static int minDurationMs = 21;
	public static int usYdState;
	public static int fileBrowseMode = -1;
	public static int lrcTextSize;
	public static int coversQuality;
	public static int itemMaxLines = 2;
	public static boolean shuffleMode = true;
	public static boolean durationMode;
	public static boolean listMode;
	public static boolean audioFocusForce;
	public static boolean notiOldStyle;
	public static long prevPlaybackTime;
	public static boolean volumeFadeUp = true;
	/**
	 * Long.MIN_VALUE is also what loadAll uses when p_ubd has never been written.
	 */
	public static long updateBlockedDate = Long.MIN_VALUE;
	/**
	 * ARGB colours with full alpha; the first entry doubles as defaultThemeColor, the accent that
	 * loadAll falls back to.
	 */
	public static final int[] themeColors = new int[] {
			0xffff0000, 0xffffb600, 0xffffff00,
			0xff90c42f, 0xff33b5e5, 0xff2b5fd1, 0xff8f2dea
	};

	public static final int defaultThemeColor = themeColors[0];
	/**
	 * Cached copies of p_src_id, p_src_spil and p_src_sp. They stay at -1, -1 and 0 until the load
	 * methods or saveSource set them, and saveSourcePosition and saveSource compare against them.
	 */
	private static long sourceId = -1;
	private static int sourceIndex = -1;
	private static int sourcePosition = 0;
	public static boolean sortCover = false;
	public static boolean cutCover = false;
	
	public static int repeatMode = 1;
	public static boolean notiTransparent = false;
	public static boolean notiCompactOnly = false;
	public static boolean notiClose = false;
	public static boolean notiDarkLayout = false;
	public static boolean headset23 = true;
	public static boolean nowPlayingOnStart = false;
	public static boolean exitDoubleTapBack = false;
	public static boolean quitTaskRemoved = false;
	public static boolean lsShow = true;
	public static boolean lsIfPlaying = true;
	public static int foldersMode = 0;
	/**
	 * Set only at the end of loadAll, so every later call returns at once; from then on the
	 * setters keep the mirrored fields current.
	 */
	private static boolean prefsLoaded = false;
	
	// Trial mode
	private static int trialEpisodeCount;
	/**
	 * The trial counters are filled by loadAll. The increment methods add one to the field and
	 * write it back, so they start from the stored count only after loadAll has run.
	 */
	private static int trialAlbumCount;
	private static int trialExtAlbumCount;
	private static boolean trialHideTips;
	
	/**
	 * Only forces creation of the shared instance. The context argument is not used, since the
	 * instance is built from App.instance().
	 */
	public static void init(Context context) {
		getPrefsInstance();
	}
	
	/**
	 * Double-checked locking: the unlocked test skips the monitor once the instance exists, and
	 * the second test under prefsLock stops two first callers from both creating it.
	 */
	private static SharedPreferences getPrefsInstance() {
		if (prefsInstance == null) {
			synchronized (prefsLock) {
				if (prefsInstance == null) {
					Context context = App.instance();
					prefsInstance = PreferenceManager.getDefaultSharedPreferences(context);
				}
			}
		}
		
		return prefsInstance;
	}
	
	public static SharedPreferences getPrefs() {
		return getPrefsInstance();
	}
	
	/**
	 * Each put helper opens its own editor and applies asynchronously. Setters that write two keys
	 * build a single editor instead, so both values are stored together.
	 */
	public static void putStringPref(String key, String value) {
		getPrefsInstance().edit().putString(key, value).apply();
	}
	
	public static void putBooleanPref(String key, boolean value) {
		getPrefsInstance().edit().putBoolean(key, value).apply();
	}
	
	public static void putIntPref(String key, int value) {
		getPrefsInstance().edit().putInt(key, value).apply();
	}
	
	public static void putLongPref(String key, long value) {
		getPrefsInstance().edit().putLong(key, value).apply();
	}
	
	public static void loadAll() {
		// With this guard the fields are loaded once per process; a value changed in storage by
		// other code is picked up only through loadPrefFlag.
		if (prefsLoaded) {
			return;
		}
		
		SharedPreferences prefs = getPrefsInstance();
		
		themeMode = prefs.getInt("p_th_m", 1);
		themeAccent = prefs.getInt("p_th_a", defaultThemeColor);
		sortCover = prefs.getBoolean("p_sort_cover", false);
		cutCover = prefs.getBoolean("p_cut_cover", false);
		
		updateBlockedDate = prefs.getLong("p_ubd", Long.MIN_VALUE);
		
		// Reads the millisecond key first. When it is absent, it falls back to p_s_min_ms, held in
		// seconds, times 1000. With neither key the result is 21 * 1000 = 21000; with only
		// p_s_min_ms = 30 it is 30000.
		minDurationMs = prefs.getInt("p_min_duration_ms", prefs.getInt("p_s_min_ms", 21) * 1000);
		// Stored in seconds but cached in milliseconds: the default 10 becomes 10000, matching
		// setPrevPlaybackTime.
		prevPlaybackTime = prefs.getLong("p_prev_playback_time", 10) * 1000;
		// Keys routed through loadPrefFlag take their default and target field from its switch, so
		// the same code serves both the initial load and single-key reloads.
		loadPrefFlag("p_audio_focus_force");
		shuffleMode = prefs.getBoolean("p_shf_mode", true);
		repeatMode = prefs.getInt("p_rep_mode", 1);
		durationMode = prefs.getBoolean("p_dur_mode", false);
		listMode = prefs.getBoolean("p_l_mode", false);
		lrcTextSize = prefs.getInt("p_lrc_text_size", 18);
		coversQuality = prefs.getInt("p_covers_quality", 0);
		notiTransparent = prefs.getBoolean("p_noti_b_transparent", false);
		loadPrefFlag("p_noti_old_style");
		loadPrefFlag("p_noti_compact_mode_only");
		loadPrefFlag("p_noti_close");
		loadPrefFlag("p_noti_l_dark");
		loadPrefFlag("p_volume_fade_up");
		loadPrefFlag("p_us_yd");
		loadPrefFlag("p_headset_23");
		loadPrefFlag("p_now_playing_on_start");
		loadPrefFlag("p_exit_double_tap_back");
		loadPrefFlag("p_quit_task_removed");
		loadPrefFlag("p_ls_show");
		loadPrefFlag("p_ls_if_playing");
		loadPrefFlag("p_item_max_lines");
		fileBrowseMode = prefs.getInt("p_f_m", -1);
		foldersMode = prefs.getInt("p_folders_mode", 1);
		
		// Trial defaults when nothing is stored: no episodes or albums used, and tips hidden.
		trialEpisodeCount = prefs.getInt("p_t_ep", 0);
		trialAlbumCount = getPrefsInstance().getInt("p_t_an", 0);
		trialExtAlbumCount = getPrefsInstance().getInt("p_t_e_an", 0);
		trialHideTips = getPrefsInstance().getBoolean("p_t_ht", true);
		
		prefsLoaded = true;
	}
	
	/**
	 * Reloads one mirrored setting by its key. An unknown key matches no case and changes nothing.
	 * The boolean keys are grouped by default value, while p_us_yd and p_item_max_lines are read
	 * as ints.
	 */
	public static void loadPrefFlag(String prefName) {
		SharedPreferences prefs = getPrefsInstance();
		
		switch (prefName) {
			// Default false
			case "p_noti_old_style":
				notiOldStyle = prefs.getBoolean(prefName, false);
				break;
			case "p_noti_l_dark":
				notiDarkLayout = prefs.getBoolean(prefName, false);
				break;
			case "p_audio_focus_force":
				audioFocusForce = prefs.getBoolean(prefName, false);
				break;
			case "p_noti_close":
				notiClose = prefs.getBoolean(prefName, false);
				break;
			case "p_noti_compact_mode_only":
				notiCompactOnly = prefs.getBoolean(prefName, false);
				break;
			case "p_exit_double_tap_back":
				exitDoubleTapBack = prefs.getBoolean(prefName, false);
				break;
			case "p_quit_task_removed":
				quitTaskRemoved = prefs.getBoolean(prefName, false);
				break;
			case "p_now_playing_on_start":
				nowPlayingOnStart = prefs.getBoolean(prefName, false);
				break;
			// Default true
			case "p_volume_fade_up":
				volumeFadeUp = prefs.getBoolean(prefName, true);
				break;
			case "p_headset_23":
				headset23 = prefs.getBoolean(prefName, true);
				break;
			case "p_ls_show":
				lsShow = prefs.getBoolean(prefName, true);
				break;
			case "p_ls_if_playing":
				lsIfPlaying = prefs.getBoolean(prefName, true);
				break;
			// Int
			case "p_us_yd":
				usYdState = prefs.getInt(prefName, 0);
				break;
			case "p_item_max_lines":
				itemMaxLines = prefs.getInt(prefName, 2);
				break;
		}
	}
	
	
	public static boolean isNowPlayingOnStart() {
		return nowPlayingOnStart;
	}
	
	public static void setListMode(boolean mode) {
		listMode = mode;
		putBooleanPref("p_l_mode", mode);
	}
	
	/**
	 * One editor writes both keys, so shuffle and repeat are persisted together.
	 */
	public static void setShuffleAndRepeat(boolean mode, int type) {
		shuffleMode = mode;
		repeatMode = type;
		getPrefsInstance().edit().putBoolean("p_shf_mode", mode).putInt("p_rep_mode", type).apply();
	}
	
	public static int getCoversQuality() {
		return coversQuality;
	}
	
	public static void setCoversQuality(int quality) {
		coversQuality = quality;
		putIntPref("p_covers_quality", quality);
	}
	
	public static void setLrcTextSize(int size) {
		lrcTextSize = size;
		putIntPref("p_lrc_text_size", size);
	}
	
	/**
	 * Stores the current time; isIarmuExpired measures from it.
	 */
	public static void setIarmuTime() {
		putLongPref("p_iarmu", System.currentTimeMillis());
	}
	
	public static boolean isIarmuExpired() {
		// True when more than 30 days have passed since setIarmuTime: 30 * 24 * 60 * 60 * 1000L =
		// 2,592,000,000 ms, with the final long operand keeping the product from overflowing int.
		// If the time was never set, the stored 0 makes the gap the whole epoch time, so the
		// result is true.
		return System.currentTimeMillis() - getPrefsInstance().getLong("p_iarmu", 0) > 30 * 24 * 60 * 60 * 1000L;
	}
	
	public static void setIgemuTime() {
		putLongPref("p_igemu", System.currentTimeMillis());
	}
	
	public static boolean isIgemuExpired() {
		// Same 30-day rule as isIarmuExpired, applied to the p_igemu timestamp.
		return System.currentTimeMillis() - getPrefsInstance().getLong("p_igemu", 0) > 30 * 24 * 60 * 60 * 1000L;
	}
	
	public static boolean shouldUseNewNotiStyle() {
		// Needs API 24 (Android N) or later and the cached notiOldStyle flag off. It therefore
		// reflects loadAll or the latest loadPrefFlag call for p_noti_old_style, not a fresh read.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isNotiOldStyle();
	}
	
	public static boolean isFullScreen() {
		return getPrefsInstance().getBoolean("p_full_screen", false);
	}
	
	public static void setScrobbler(int n) {
		putIntPref("p_scrbblr", n);
	}
	
	public static int getScrobbler() {
		return getPrefsInstance().getInt("p_scrbblr", 1);
	}
	
	public static void setLocale(String localeName) {
		// The write goes first. apply updates the in-memory values at once, so anything reading
		// p_locale after reset sees the new name.
		putStringPref("p_locale", localeName);
		LocaleHelper.reset();
	}
	
	public static String getLocale() {
		return getPrefsInstance().getString("p_locale", "");
	}
	
	public static boolean isQuitTaskRemoved() {
		return quitTaskRemoved;
	}
	
	public static boolean isNotiOldStyle() {
		return notiOldStyle;
	}
	
	public static boolean isNotiTransparent() {
		return notiTransparent;
	}
	
	public static boolean isNotiDarkLayout() {
		return notiDarkLayout;
	}
	
	public static boolean isNotiCompactOnly() {
		return notiCompactOnly;
	}
	
	public static boolean isNotiClose() {
		return notiClose;
	}
	
	public static boolean isLsShow() {
		return lsShow;
	}
	
	public static boolean isLsIfPlaying() {
		return lsIfPlaying;
	}
	
	public static boolean isExitDoubleTapBack() {
		return exitDoubleTapBack;
	}
	
	public static boolean isShuffleMode() {
		return shuffleMode;
	}
	
	public static int getRepeatMode() {
		return repeatMode;
	}
	
	public static boolean isDurationMode() {
		return durationMode;
	}
	
	public static int getMinDurationSec() {
		// Integer division drops the remainder: 21000 gives 21, and 1500 gives 1.
		return minDurationMs / 1000;
	}
	
	public static int getMinDuration() {
		return minDurationMs;
	}
	
	public static int getUsYdState() {
		return usYdState;
	}
	
	public static boolean isHeadset23() {
		return headset23;
	}
	
	public static boolean isListMode() {
		return listMode;
	}
	
	public static boolean isVolumeFadeUp() {
		return volumeFadeUp;
	}
	
	public static int getItemMaxLines() {
		return itemMaxLines;
	}
	
	public static String getSsPath() {
		return getPrefsInstance().getString("p_ss_p", "");
	}
	
	public static String getSsPlaylistName() {
		return getPrefsInstance().getString("p_ss_ps", "");
	}
	
	public static void setSsPaths(String path, String playlistName) {
		getPrefsInstance().edit().putString("p_ss_p", path).putString("p_ss_ps", playlistName).apply();
	}
	
	public static int getFileBrowseMode() {
		return fileBrowseMode;
	}
	
	public static void setFileBrowseMode(int mode) {
		fileBrowseMode = mode;
		putIntPref("p_f_m", mode);
	}
	
	public static int getFoldersMode() {
		return foldersMode;
	}
	
	public static boolean isFoldersModeNone() {
		// 0 means none and 1 means on; any other stored value makes both of these checks false.
		return foldersMode == 0;
	}
	
	public static boolean isFoldersModeOn() {
		return foldersMode == 1;
	}
	
	public static int getSortAlbums() {
		return getPrefsInstance().getInt("p_sort_albums", 0);
	}
	
	public static void setPrevPlaybackTime(long prevPlaybackTime) {
		// Takes seconds. Storage keeps seconds while the cache holds milliseconds: 5 is written as
		// 5 and cached as 5000.
		AppPrefs.prevPlaybackTime = prevPlaybackTime * 1000;
		putLongPref("p_prev_playback_time", prevPlaybackTime);
	}
	
	public static long getPrevPlaybackTime() {
		return prevPlaybackTime;
	}
	
	public static void setMinDuration(int value) {
		// Takes seconds and stores milliseconds under p_min_duration_ms, so 15 becomes 15000. The
		// int product wraps for inputs above 2,147,483.
		minDurationMs = value * 1000;
		putIntPref("p_min_duration_ms", minDurationMs);
	}
	
	public static void setDurationMode(boolean durationMode) {
		AppPrefs.durationMode = durationMode;
		putBooleanPref("p_dur_mode", durationMode);
	}
	
	public static void setUsYdState(int n) {
		usYdState = n;
		putIntPref("p_us_yd", n);
	}
	
	public static void setFoldersMode(int state) {
		foldersMode = state;
		putIntPref("p_folders_mode", state);
	}
	
	public static void setSortAlbums(int sortAlbums) {
		putIntPref("p_sort_albums", sortAlbums);
	}
	
	public static void setItemMaxLines(int itemMaxLines) {
		AppPrefs.itemMaxLines = itemMaxLines;
		putIntPref("p_item_max_lines", itemMaxLines);
	}
	
	public static boolean isCutCover() {
		return cutCover;
	}
	
	public static void setCutCover(boolean on) {
		cutCover = on;
		putBooleanPref("p_cut_cover", cutCover);
	}
	
	public static void setAudioFocusForce(boolean force) {
		audioFocusForce = force;
		putBooleanPref("p_audio_focus_force", force);
	}
	
	public static boolean isAudioFocusForce() {
		return audioFocusForce;
	}
	
	public static void setHeadsetPlugAction(int action) {
		putIntPref("p_headset_plug_action", action);
	}
	
	public static int getHeadsetPlugAction() {
		return getPrefsInstance().getInt("p_headset_plug_action", 0);
	}
	
	public static void setHeadsetBtPlugAction(int action) {
		putIntPref("p_headset_bt_plug_action", action);
	}
	
	public static int getHeadsetBtPlugAction() {
		return getPrefsInstance().getInt("p_headset_bt_plug_action", 0);
	}
	
	@SuppressWarnings("SpellCheckingInspection")
	public static void setEqualizer(String eqEncoded) {
		putStringPref("p_equalizer", eqEncoded);
	}
	
	public static String getEqualizer() {
		return getPrefsInstance().getString("p_equalizer", null);
	}
	
	public static void setEqPresetName(int what, String name) {
		// 1 and 2 each select their own key. Every other value, including 0 and negatives, shares
		// the p_eqpresn key, and getEqPresetName maps values the same way.
		switch (what) {
			default:
				putStringPref("p_eqpresn", name);
				break;
			case 1:
				putStringPref("p_eqpresw", name);
				break;
			case 2:
				putStringPref("p_eqpresb", name);
				break;
		}
	}
	
	public static String getEqPresetName(int what) {
		switch (what) {
			case 1:
				return getPrefsInstance().getString("p_eqpresw", null);
			case 2:
				return getPrefsInstance().getString("p_eqpresb", null);
		}
		
		// Returns null when no name was stored for the selected key.
		return getPrefsInstance().getString("p_eqpresn", null);
	}
	
	public static void setEqPresetLinesInfo(int what, String text) {
		// Chooses keys the same way as setEqPresetName, using the li-suffixed keys; the getter
		// returns an empty string when nothing is stored.
		switch (what) {
			default:
				putStringPref("p_eqpresnli", text);
				break;
			case 1:
				putStringPref("p_eqpreswli", text);
				break;
			case 2:
				putStringPref("p_eqpresbli", text);
				break;
		}
	}
	
	public static String getEqPresetLinesInfo(int what) {
		switch (what) {
			case 1:
				return getPrefsInstance().getString("p_eqpreswli", "");
			case 2:
				return getPrefsInstance().getString("p_eqpresbli", "");
		}
		
		return getPrefsInstance().getString("p_eqpresnli", "");
	}
	
	public static boolean isEqEnabled() {
		return getPrefsInstance().getBoolean("p_eq", true);
	}
	
	public static void setEq(boolean enabled) {
		putBooleanPref("p_eq", enabled);
	}
	
	public static int getSideList() {
		return getPrefsInstance().getInt("p_side_list", 0);
	}
	
	public static void setSideList(int n) {
		putIntPref("p_side_list", n);
	}
	
	public static void setListState(int state) {
		putIntPref("p_list_state", state);
	}
	
	public static String getBrowseLastPath() {
		return getPrefsInstance().getString("p_f_b_l_p", null);
	}
	
	public static void setBrowseLastPath(String value) {
		putStringPref("p_f_b_l_p", value);
	}
	
	public static int getPbSteps(boolean prv) {
		// prv picks the second key written by setPbSteps. The stored value, or the default of 100,
		// is clamped into 50..200: 300 gives 200 and 10 gives 50.
		int steps = getPrefsInstance().getInt(prv ? "p_pb_s_prv" : "p_pb_s", 100);
		steps = Math.min(steps, 200);
		steps = Math.max(steps, 50);
		return steps;
	}
	
	public static void setPbSteps(int n, int nPrev) {
		getPrefsInstance().edit().putInt("p_pb_s", n).putInt("p_pb_s_prv", nPrev).apply();
	}
	
	public static String getSorting() {
		return getPrefsInstance().getString("p_sorting", "");
	}
	
	public static void setSorting(String value) {
		putStringPref("p_sorting", value);
	}

	public static int getLrcTextSize() {
		return lrcTextSize;
	}
	
	public static void setOnceCount(int n) {
		putIntPref("p_once_", n);
	}
	
	public static int getOnceCount() {
		return getPrefsInstance().getInt("p_once_", 0);
	}
	
	public static long getPrevTime() {
		return getPrefsInstance().getLong("p_prev_time", -1);
	}
	
	public static void setPrevTime(long prevTime) {
		putLongPref("p_prev_time", prevTime);
	}
	
	public static int getNowPlaying() {
		return getPrefsInstance().getInt("p_now_playing", 0);
	}
	
	public static boolean isSleepTimerActive() {
		long sleepTime = getPrefsInstance().getLong("p_sleep_time", 0);
		// A negative stored time counts as active; otherwise the timer is active while fewer than
		// 25252525 ms have passed since that time. With the default 0 the gap is the whole epoch
		// time, so the result is false.
		return sleepTime < 0 || System.currentTimeMillis() - sleepTime < 25252525L;
	}
	
	public static boolean isCautionTagsEditing() {
		return getPrefsInstance().getBoolean("p_caution_tags_editing", false);
	}
	
	public static void markCautionTagsEditing() {
		putBooleanPref("p_caution_tags_editing", true);
	}
	
	public static boolean isSearchFolders() {
		return getPrefsInstance().getBoolean("p_search_folders", true);
	}
	
	public static void setSearchFolders(boolean on, String query) {
		getPrefsInstance().edit().putBoolean("p_search_folders", on).putString("p_search_folders_query", query).apply();
	}
	
	public static String getSearchFoldersQuery() {
		return getPrefsInstance().getString("p_search_folders_query", "");
	}
	
	public static void setPlvis(Playlist playlist) {
		putStringPref("plvis", Playlist.keyOf(playlist));
	}
	
	public static Playlist getPlvis() {
		// The raw string, or null when plvis was never set, is handed to Playlist.parse.
		return Playlist.parse(getPrefsInstance().getString("plvis", null));
	}
	
	public static void setTrialPreset(ThemeSource presetSource) {
		// A null source is written as a null string.
		putStringPref("p_t_p", (presetSource != null) ? presetSource.toString() : null);
	}
	
	public static ThemeSource getTrialPreset() {
		return ThemeSource.fromString(getPrefsInstance().getString("p_t_p", null));
	}
	
	public static void incrementTrialEpisode() {
		// Pre-increment writes the new count: going from 2 to 3 makes isTrialEpisodeLimitReached
		// true.
		putIntPref("p_t_ep", ++trialEpisodeCount);
	}
	
	public static boolean isTrialEpisodeLimitReached() {
		return trialEpisodeCount >= 3;
	}
	
	public static void incrementAlbumTrial() {
		putIntPref("p_t_an", ++trialAlbumCount);
	}
	
	public static boolean hasAlbumTrial() {
		return trialAlbumCount > 0;
	}
	
	public static void incrementExtAlbumTrial() {
		putIntPref("p_t_e_an", ++trialExtAlbumCount);
	}
	
	public static boolean hasExtAlbumTrial() {
		return trialExtAlbumCount > 0;
	}
	
	public static boolean isTrialHideTips() {
		return trialHideTips;
	}
	
	public static void disableTrialHideTips() {
		trialHideTips = false;
		putBooleanPref("p_t_ht", false);
	}
	
	public static int loadSourcePosition() {
		// Each load method reads storage and also refreshes the cache that saveSource and
		// saveSourcePosition compare against.
		return sourcePosition = getPrefsInstance().getInt("p_src_sp", 0);
	}
	
	public static long loadSourceId() {
		return sourceId = getPrefsInstance().getLong("p_src_id", -1);
	}
	
	public static int loadSourceIndex() {
		return sourceIndex = getPrefsInstance().getInt("p_src_spil", -1);
	}
	
	public static void saveSourcePosition(long sourceId, int position, boolean sync) {
		// Writes only when sourceId matches the cached id, so a caller holding another source's id
		// writes nothing. An unchanged position is also skipped. sync picks commit, which writes
		// before returning, over the asynchronous apply.
		if (sourceId != AppPrefs.sourceId) {
			return;
		}
		
		if (position != AppPrefs.sourcePosition) {
			SharedPreferences.Editor editor = getPrefsInstance().edit();
			AppPrefs.sourcePosition = position;
			editor = editor.putInt("p_src_sp", position);
			
			if (sync) {
				editor.commit();
			} else {
				editor.apply();
			}
		}
	}
	
	public static void saveSource(long id, int index) {
		// A new id or index writes both values and resets the position to 0 in one editor, so a
		// position left from the previous source is never paired with the new one.
		if (id != sourceId || index != sourceIndex) {
			SharedPreferences.Editor editor = getPrefsInstance().edit();
			sourceId = id;
			editor = editor.putLong("p_src_id", sourceId);
			sourceIndex = index;
			editor = editor.putInt("p_src_spil", sourceIndex);
			sourcePosition = 0;
			editor.putInt("p_src_sp", sourcePosition).apply();
		}
	}
	
	public static int getConsentVersion() {
		return getPrefsInstance().getInt("IABTCF_ConsentSdkVersionUse", 0);
	}
	
	public static void setConsentVersion(int version) {
		putIntPref("IABTCF_ConsentSdkVersionUse", version);
	}
	
	public static void setUpdateDeclined(long timestamp, int version) {
		getPrefsInstance().edit().putLong("p_update_time_declined", timestamp).putInt("p_update_vc_declined", version).apply();
	}
	
	public static int getUpdateVersionDeclined() {
		SharedPreferences prefs = getPrefsInstance();
		
		long timestamp = prefs.getLong("p_update_time_declined", 0);
		// Returns the declined version only within 21 days (1,814,400,000 ms) of the stored
		// decline time. After that, or with nothing stored, it returns 0.
		if (System.currentTimeMillis() - timestamp < 21L * 24 * 60 * 60 * 1000) {
			return prefs.getInt("p_update_vc_declined", 0);
		} else {
			return 0;
		}
	}
	
	public static void setUpdateCheckTime(long timestamp) {
		putLongPref("p_update_time_last_check", timestamp);
	}
	
	public static boolean isUpdateCheckDue() {
		// Due once more than 12 hours (43,200,000 ms) have passed since the last stored check;
		// with no check stored, it is due.
		return System.currentTimeMillis() - getPrefsInstance().getLong("p_update_time_last_check", 0) > 12 * 60 * 60 * 1000L;
	}
	
	public static void setUpdateBlockedDate(long date) {
		updateBlockedDate = date;
		putLongPref("p_ubd", date);
	}
	
	public static int getUpdateBlockedCode() {
		return TimeUtils.yearsSince(updateBlockedDate);
	}

	public static boolean isFileBrowseDefault() {
		return fileBrowseMode == 0;
	}

	public static boolean isAllowed() {
		return true;
	}
	
	public static boolean isWhatsNewNeeded() {
		// Counts as shown if either stored marker equals what markWhatsNewShown writes. Both
		// methods must keep identical constants, or the notice stays due after being marked.
		return getPrefsInstance().getInt("p_whats_new_vc", 0) != 18 && !getPrefsInstance().getString("p_whats_new_vn", "").equals("\ud83c\uddfa\ud83c\udde6 2024.11.11");
	}
	
	public static void markWhatsNewShown() {
		getPrefsInstance().edit().putInt("p_whats_new_vc", 18).putString("p_whats_new_vn", "\ud83c\uddfa\ud83c\udde6 2024.11.11").apply();
	}
	
	public static boolean isConfirmChQ() {
		return getPrefsInstance().getBoolean("p_confirm_ch_q", true);
	}
	
	public static void setConfirmChQ(boolean confirm) {
		putBooleanPref("p_confirm_ch_q", confirm);
	}
	
	public static void setChPrmTime(boolean zero2max) {
		// true writes 0, which makes isChPrmExpired true at once; false writes the current time
		// and starts a new 30-day window.
		putLongPref("p_ch_prm_lsr", zero2max ? 0 : System.currentTimeMillis());
	}
	
	public static boolean isChPrmExpired() {
		return System.currentTimeMillis() - getPrefsInstance().getLong("p_ch_prm_lsr", 0) > 30 * 24 * 60 * 60 * 1000L;
	}
}
