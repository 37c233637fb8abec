package app.util;

import android.os.Bundle;
import android.util.Log;

import mr.dzianis.music_player.App;

/**
 * The app's log: debug lines go to the system log, errors also to the crash reports, and events to
 * the analytics, both through the app's AnalyticsTracker (App.getTrackLoader()).
 */
public abstract class AppLogger {
	/**
	 * The tag of every line that is given no tag of its own.
	 */
	public static final String tag = "mzp";
	public static final String EVENT_SHOW = "ad_show";
	public static final String EVENT_HIDE = "ad_hide";
	public static final String EVENT_REWARD = "ad_reward";
	public static final String EVENT_SELECT = "offer_select";
	public static final String CONSENT_ALLOWED = "consent_allowed";
	public static final String CONSENT_DENIED = "consent_denied";
	public static final String CONSENT_FLOW = "consent_flow";
	public static final String UPDATE_ACCEPT = "update_accept";
	public static final String UPDATE_DECLINE = "update_decline";
	public static final String UPDATE_CHECK = "update_check";
	public static final String EDITOR_OPENED = "tags_editor";
	public static final String TAGS_SAVED = "tags_saved";
	public static final String PICKER_OPENED = "tags_picker";
	public static final String VALUE_PICKED = "tags_picked";
	public static final String speedEventOn = "speed_on";
	public static final String speedEventOff = "speed_off";

	/**
	 * debug, log, info and line differ only in priority and all log under tag; none of them
	 * reaches the crash reports, which take WARN and above.
	 */
	public static void debug(String message) {
		log(Log.DEBUG, tag, message);
	}

	public static void log(String message) {
		log(Log.DEBUG, tag, message);
	}

	public static void info(String message) {
		log(Log.INFO, tag, message);
	}

	public static void line(String message) {
		log(Log.DEBUG, tag, message);
	}

	public static void print(int priority, String logTag, String message) {
		log(priority, logTag, message);
	}

	public static void println(int priority, String logTag, String message) {
		log(priority, logTag, message);
	}

	/** A line for the system log; warnings and errors also go with the next crash report. */
	public static void log(int priority, String logTag, String message) {
		// Log.println throws on a null message, so a null message is written as "null".
		Log.println(priority, logTag, String.valueOf(message));
		// Before App exists, or without a tracker, the line goes only to the system log.
		AnalyticsTracker tracker = tracker();
		// Only WARN, ERROR and ASSERT are copied, as "logTag: message".
		if (priority >= Log.WARN && tracker != null) tracker.getCrashlytics().log(logTag + ": " + message);
	}

	/** Reports a caught error to the crash reports. */
	public static void report(Throwable error) {
		// The error is also written to the system log as a warning, whether or not a tracker
		// exists.
		Log.w(tag, error);
		AnalyticsTracker tracker = tracker();
		if (tracker != null) tracker.getCrashlytics().recordException(error);
	}

	public static void log(Throwable error) {
		report(error);
	}

	public static void logError(Throwable error) {
		report(error);
	}

	public static void logException(Throwable error) {
		report(error);
	}

	public static void logThrowable(Throwable error) {
		report(error);
	}

	public static void logEvent(String name, Bundle params) {
		AnalyticsTracker tracker = tracker();
		if (tracker != null) tracker.getFirebase().logEvent(name, params);
	}

	public static void logEvent(String name) {
		// The cast picks the Bundle overload; a bare null would be ambiguous between the Bundle
		// and String overloads.
		logEvent(name, (Bundle) null);
	}

	/** The event's name with the suffix appended, e.g. EVENT_SHOW and "_B" give "ad_show_B". */
	public static void logEvent(String name, String suffix) {
		// A null suffix logs the name alone.
		logEvent(suffix == null ? name : name + suffix);
	}

	public static void log(String name, String suffix) {
		logEvent(name, suffix);
	}

	public static void logAdEvent(String name, String suffix) {
		logEvent(name, suffix);
	}

	/** The event with the detail as its "value" parameter. */
	public static void logEventDetail(String name, String detail) {
		Bundle params = new Bundle();
		params.putString("value", detail);
		logEvent(name, params);
	}

	public static void logRequestState(int state) {
		// e.g. state 3 is logged as "ad_request_3".
		logEvent("ad_request", "_" + state);
	}

	private static AnalyticsTracker tracker() {
		App app = App.instance();
		return app == null ? null : app.getTrackLoader();
	}
}
