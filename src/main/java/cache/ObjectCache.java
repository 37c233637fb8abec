/*
 * Adds a key-to-node HashMap on top of LinkedCache, so entry lookup goes through the map; put and
 * remove keep the map and the base structure in step.
 */
package cache;

import java.util.HashMap;
import java.util.Map;

public class ObjectCache extends LinkedCache {

    private HashMap map = new HashMap();

    public boolean contains(Object k) {
        return map.containsKey(k);
    }

    @Override
    protected Node findEntry(Object k) {
        return (Node) map.get(k);
    }

    /**
     * Never overwrites: an existing key keeps its value and returns it, while a new key is added
     * and null comes back.
     */
    @Override
    public Object put(Object k, Object p) {
        Node e = findEntry(k);

        if (e != null) {
            return e.value;
        }
        // else, not in the cache - enrol a new entry
        map.put(k, addEntry(k, p));
        return null;
    }

    @Override
    public Object remove(Object k) {
        Object p = super.remove(k);

        map.remove(k);

        return p;
    }

    public Map.Entry getEntry(Object k) {
        if (contains(k)) {
            // node stored for the key
            return (Node) map.get(k);
        }

        return null;
    }
}
