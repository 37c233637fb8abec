package media.imagecache;

import java.util.ArrayList;

/**
 * A pool of reusable objects. When it runs dry, acquire makes batch new ones with create (one is
 * handed out, the rest wait in the pool); with the default create, which makes none, acquire
 * gives null. Not synchronized.
 */
public class ObjectPool<T> {
	private final ArrayList<T> items;
	private final int batch;

	public ObjectPool(int initialCapacity, int batch) {
		this.items = new ArrayList<>(initialCapacity);
		// A batch below 1 counts as 1.
		this.batch = Math.max(1, batch);
	}

	public T create() {
		return null;
	}

	public T acquire() {
		int n = items.size();
		// It takes from the end, so the item released last is handed out first.
		if (n > 0) return items.remove(n - 1);
		T first = create();
		// e.g. batch 4 on an empty pool: create runs four times, one item is returned and three
		// stay pooled. Nothing more is made once the first create gives null.
		for (int i = 1; first != null && i < batch; i++) items.add(create());
		return first;
	}

	public void release(T item) {
		if (item != null) items.add(item);
	}

	public int size() {
		return items.size();
	}
}
