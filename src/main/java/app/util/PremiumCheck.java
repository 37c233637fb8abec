package app.util;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

/** The premium check of the lock-screen player and the other premium jobs. */
public class PremiumCheck {
	public static final PremiumCheck instance = new PremiumCheck();

	public boolean isUnlocked(ActivityMain activity) {
		return App.instance().getSettings().isUnlocked();
	}

	/**
	 * Opens the offer dialog unless premium jobs are unlocked; force opens it anyway. onUnlocked
	 * runs at once when they are unlocked.
	 */
	public void showPrompt(ActivityMain activity, boolean force, Runnable onUnlocked) {
		final boolean unlocked = isUnlocked(activity);
		// When unlocked, onUnlocked runs first; with force the offer still opens after it. When
		// locked, onUnlocked never runs.
		if (unlocked && onUnlocked != null) {
			onUnlocked.run();
		}
		if (force || !unlocked) {
			activity.openSettingsFlow();
		}
	}
}
