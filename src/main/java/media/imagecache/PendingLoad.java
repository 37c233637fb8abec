package media.imagecache;

import java.lang.ref.WeakReference;

/** A thumbnail load waiting in ThumbnailLoader's queue; pooled, so init refills it. */
public class PendingLoad extends Request {
	public int viewId;
	public long artId;
	public String album;
	/**
	 * The view is held weakly, so a waiting load doesn't keep a gone view in memory.
	 */
	public WeakReference viewRef;

	/**
	 * Every field is overwritten, so a pooled object keeps nothing from its last use.
	 */
	public Request init(int viewId, long artId, String album, WeakReference viewRef) {
		this.viewId = viewId;
		this.artId = artId;
		this.album = album;
		this.viewRef = viewRef;
		return this;
	}

	@Override
	public int getViewId() {
		return viewId;
	}
}
