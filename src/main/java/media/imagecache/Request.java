package media.imagecache;

/** A queued load, found again by the id of the view that asked for it. */
public abstract class Request {
	/**
	 * This id lets a newer load for the same view find and replace a queued one.
	 */
	public abstract int getViewId();
}
