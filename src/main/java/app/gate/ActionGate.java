package app.gate;

import app.util.PremiumCheck;

import mr.dzianis.music_player.ActivityMain;

/** Gate of the premium jobs (user EQ presets): a job runs only while premium jobs are unlocked. */
public abstract class ActionGate {
	/** Grants the job, or refuses it and, when prompt is set, opens the offer dialog. code names the job. */
	public static ActionResult request(ActivityMain activity, int code, boolean prompt) {
		if (PremiumCheck.instance.isUnlocked(activity)) {
			// onGranted is always null from this gate.
			return new ActionResult(true, null);
		}
		// A refused job always returns false, even when the prompt opens, so the caller must not
		// run it.
		if (prompt) {
			PremiumCheck.instance.showPrompt(activity, false, null);
		}
		return new ActionResult(false, null);
	}
}
