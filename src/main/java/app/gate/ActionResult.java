package app.gate;

/** The answer of ActionGate: whether the job may run, and what to run after it, if anything. */
public class ActionResult {
	public final boolean granted;
	/**
	 * May be null; ActionGate always passes null.
	 */
	public final Runnable onGranted;

	public ActionResult(boolean granted, Runnable onGranted) {
		this.granted = granted;
		this.onGranted = onGranted;
	}
}
