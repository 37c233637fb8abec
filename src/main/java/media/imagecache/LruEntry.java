/*
 * A reusable list link whose set method fills all four fields at once and returns the same link.
 */
package media.imagecache;

/** A link of SizedLruCache's recency list. */
public class LruEntry {
	public LruEntry newer;
	public LruEntry older;
	public Object value;
	public Object key;

	public LruEntry set(LruEntry newer, Object value, LruEntry older, Object key) {
		this.newer = newer;
		this.value = value;
		this.older = older;
		this.key = key;
		return this;
	}
}
