package tracking;

import java.util.HashMap;

/** Which art id each view (by instance id) was last asked to show. */
public class UsageTracker {
	private final HashMap<Integer, Long> current = new HashMap<>();

	public synchronized void track(int viewId, long artId) {
		current.put(viewId, artId);
	}

	public synchronized boolean isCurrent(int viewId, long artId) {
		Long id = current.get(viewId);
		// The Long is unboxed, so values are compared, not objects. A view never tracked is not
		// current.
		return id != null && id == artId;
	}

	public synchronized void release(int viewId) {
		current.remove(viewId);
	}

	public synchronized void clear() {
		current.clear();
	}
}
