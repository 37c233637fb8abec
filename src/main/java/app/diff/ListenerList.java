/*
 * Keeps ThemeManager's theme listeners in an array where size counts the filled front part.
 * getItems returns the backing array itself, so every slot from size onward is null and callers
 * must skip those slots.
 */
package app.diff;

import java.util.Arrays;

public class ListenerList {

    private ThemeManager.ThemeListener[] listeners;
    private int size = 0;

    public ListenerList(int initialCapacity) {
        listeners = new ThemeManager.ThemeListener[initialCapacity];
    }

    private void grow(int minCapacity) {
        // add calls this with 1, so each append past capacity copies the whole array into one that
        // is one slot longer; for example, capacity 5 becomes 6 on the sixth add.
        listeners = Arrays.copyOf(listeners, listeners.length + minCapacity);
    }

    public void add(ThemeManager.ThemeListener listener) {
        final int currentSize = this.size;
        if (currentSize == listeners.length) {
            // Grow array if needed
            grow(1);
        }
        listeners[currentSize] = listener;
        this.size = currentSize + 1;
    }

    public ThemeManager.ThemeListener[] getItems() {
        return listeners;
    }

    /**
     * Compares by identity and removes only the first match. Shifting the tail left and then
     * nulling the last filled slot keeps the filled slots together at the front.
     */
    public void remove(ThemeManager.ThemeListener listener) {
        for (int i = 0; i < size; i++) {
            if (listeners[i] == listener) {
                int j = i + 1;
                ThemeManager.ThemeListener[] listenersCopy = this.listeners;
                System.arraycopy(listenersCopy, j, listenersCopy, i, listenersCopy.length - i - 1);
                this.listeners[--size] = null;
                return;
            }
        }
    }
}
