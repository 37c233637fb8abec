/*
 * An LRU map whose capacity is measured by the subclass's sizeOf rather than by entry count, with
 * use counts that pin values against eviction. Entries form a doubly linked list from leastRecent
 * to mostRecent, and their nodes come from and return to an ObjectPool. put links the new entry as
 * most recent and trims from the least recent end. get marks a hit value as in use, and release
 * undoes one such mark. Removal, replacement and trimming all report through the entryEvicted
 * hook.
 */
package media.imagecache;

import java.util.HashMap;

public abstract class SizedLruCache {
    private final HashMap map = new HashMap<>();
    /**
     * Use counts are keyed by value, not by key; a value absent from this map can be evicted.
     */
    private final HashMap useCounts = new HashMap<>();
    private final ObjectPool<LruEntry> nodePool = new ObjectPool<>(10, 3) {
        @Override
        public LruEntry create() {
            return new LruEntry();
        }
    };
    private int maxSize;
    private final boolean evictOnGet;
    private int size = 0;
    private LruEntry leastRecent;
    private LruEntry mostRecent;

    public SizedLruCache(int maxSize, boolean evictOnGet) {
        this.maxSize = maxSize;
        this.evictOnGet = evictOnGet;
    }

    public abstract int sizeOf(Object value);

    /**
     * A hit moves to the most recent end only when evictOnGet was set; otherwise order follows
     * insertion alone.
     */
    private synchronized Object lookup(Object key) {
        LruEntry entry = (LruEntry) map.get(key);
        if (entry == null) {
            return null;
        }
        if (evictOnGet) {
            moveToHead(entry);
        }
        return entry.value;
    }

    // values that are still in use are skipped
    private synchronized void trimToSize() {
        // The loop stops once size is at most maxSize or the newest end is passed, so size can
        // stay above maxSize when the remaining values are pinned. Example: with maxSize 80000,
        // three unpinned 36864-byte entries give size 110592, and evicting the oldest brings it to
        // 73728.
        int maxSize = this.maxSize;
        LruEntry entry = this.leastRecent;
        while (entry != null && size > maxSize) {
            // value and next are read first because unlink clears the node's links and value.
            Object value = entry.value;
            LruEntry next = entry.newer;
            if (!useCounts.containsKey(value)) {
                Object key = entry.key;
                map.remove(key);
                unlink(entry);
                size -= sizeOf(value);
                entryEvicted(true, key, value, null);
                entry = next;
            } else {
                entry = next;
            }
        }
    }

    private synchronized void unlink(LruEntry entry) {
        if (entry == mostRecent) {
            LruEntry mostRecent = entry.older;
            this.mostRecent = mostRecent;
            if (mostRecent == null) {
                leastRecent = null;
            } else {
                mostRecent.newer = null;
            }
        } else if (entry == leastRecent) {
            LruEntry leastRecent = entry.newer;
            this.leastRecent = leastRecent;
            if (leastRecent != null) {
                leastRecent.older = null;
            }
        } else {
            entry.newer.older = entry.older;
            entry.older.newer = entry.newer;
        }
        entry.older = null;
        entry.newer = null;
        entry.value = null;
        nodePool.release(entry);
    }

    public synchronized void put(Object key, Object value) {
        // An older entry for the same key is unlinked and uncounted before the new node is added.
        LruEntry old = (LruEntry) map.remove(key);
        if (old != null) {
            Object oldValue = old.value;
            unlink(old);
            size -= sizeOf(oldValue);
            entryEvicted(false, key, oldValue, value);
        }
        LruEntry prev = mostRecent;
        LruEntry n = nodePool.acquire().set(null, value, prev, key);
        mostRecent = n;
        if (prev != null) {
            prev.newer = n;
        } else {
            leastRecent = n;
        }
        map.put(key, n);

        // Trimming runs after the new entry is linked, so an unpinned new value can itself be
        // evicted when every older entry is pinned.
        size += sizeOf(value);
        trimToSize();
    }

    public void clearUseCounts() {
        useCounts.clear();
    }

    /**
     * Each hit adds one use, so the caller must call release once per get before the value can be
     * evicted again.
     */
    public synchronized Object get(Object key) {
        Object entry = lookup(key);
        if (entry != null) {
            incrementUse(entry);
        }
        return entry;
    }

    public synchronized void incrementUse(Object value) {
        Integer n = (Integer) useCounts.get(value);
        Integer next = n != null ? Integer.valueOf(n + 1) : Integer.valueOf(1);
        useCounts.put(value, next);
    }

    public synchronized void moveToHead(LruEntry node) {
        // Excluding the current most recent node also means the list holds another node, so
        // oldMostRecent is non-null below.
        if (node != null && node != mostRecent) {
            LruEntry oldMostRecent = mostRecent;
            if (node == leastRecent) {
                LruEntry leastRecent = node.newer;
                this.leastRecent = leastRecent;
                if (leastRecent != null) {
                    leastRecent.older = null;
                }
            } else {
                node.newer.older = node.older;
                node.older.newer = node.newer;
            }
            node.newer = null;
            node.older = oldMostRecent;
            oldMostRecent.newer = node;
            mostRecent = node;
        }
    }

    /**
     * evicted is true only for trimming. A replacement passes the incoming value as newValue, and
     * remove passes null.
     */
    protected void entryEvicted(boolean evicted, Object key, Object value, Object newValue) {
    }

    public synchronized void putAndAcquire(Object key, Object value) {
        // The use is counted before put, so the trimToSize call inside put cannot evict the value
        // being inserted.
        incrementUse(value);
        put(key, value);
    }

    public synchronized Object remove(Object key) {
        LruEntry entry = (LruEntry) map.remove(key);
        if (entry == null) {
            return null;
        }
        Object value = entry.value;
        unlink(entry);
        size -= sizeOf(value);
        entryEvicted(false, key, value, null);
        return value;
    }

    /**
     * A value with no count is ignored. At zero the count is removed, which makes the value
     * evictable.
     */
    public synchronized void release(Object value) {
        Integer n = (Integer) useCounts.get(value);
        if (n != null) {
            Integer next = Integer.valueOf(n - 1);
            if (next == 0) {
                useCounts.remove(value);
            } else {
                useCounts.put(value, next);
            }
        }
    }
}
