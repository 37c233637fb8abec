/*
 * Gathers the R.string ids that the other code reads through these named fields. Each field holds
 * only an id, and the text is read from whichever context resolves it.
 */
package res;

import mr.dzianis.music_player.R;

/** String ids that the notification, the sleep timer and LocaleHelper's preloaded labels use. */
public final class StringIds {
	public static int appName = R.string.app_name;
	public static int prevTrack = R.string.prev;
	public static int pause = R.string.pause;
	public static int nextTrack = R.string.next;
	public static int quit = R.string.quit;
	public static int confirm = R.string.confirm;
	public static int cancel = R.string.cancel;
	/**
	 * The timer's label and its off text, then two format strings, one for a time of day and one
	 * for a duration.
	 */
	public static int timerLabel = R.string.timer_label;
	public static int timerOff = R.string.timer_off;
	public static int timerTimeFormat = R.string.timer_time_format;
	public static int timerDurationFormat = R.string.timer_duration_format;
	/**
	 * Seven labels: five list names, then the app name again in 6 (the same id as appName), then
	 * the lock screen label in 7.
	 */
	public static int preloadedLabel1 = R.string.list_all_songs;
	public static int preloadedLabel2 = R.string.list_favorites;
	public static int preloadedLabel3 = R.string.list_most_played;
	public static int preloadedLabel4 = R.string.list_recently_played;
	public static int preloadedLabel5 = R.string.list_recently_added;
	public static int preloadedLabel6 = R.string.app_name;
	public static int preloadedLabel7 = R.string.lock_screen_label;
}
