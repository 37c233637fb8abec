/*
 * Wraps any value for list use: each instance takes the next serial from a shared atomic counter,
 * while equality and hashing look only at the wrapped value.
 */
package app.picker;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class ListItem {
    /**
     * Mutable, yet equals and hashCode read it, so changing it while the item sits in a hash set
     * or map leaves it under a stale hash.
     */
    public Object value;
    public final int serial;

    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    public ListItem(Object value) {
        this.serial = serialCounter.incrementAndGet();
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof ListItem && Objects.equals(this.value, ((ListItem) obj).value));
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
