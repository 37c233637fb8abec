package cache;

/** Key-value entries in the order they were added, found by a linear walk unless a subclass finds them faster. */
public class LinkedCache {
	private Node first;
	private Node last;

	/**
	 * A null key matches an entry whose key is null. Keys are unique through put, so the first
	 * match in insertion order is the only one.
	 */
	protected Node findEntry(Object key) {
		for (Node n = first; n != null; n = n.next) {
			if (key == null ? n.key == null : key.equals(n.key)) return n;
		}
		return null;
	}

	/** Appends a new entry and returns it. */
	protected Node addEntry(Object key, Object value) {
		// There is no duplicate check here; put looks the key up before it appends.
		Node n = new Node(key, value);
		n.previous = last;
		if (last != null) last.next = n;
		else first = n;
		last = n;
		return n;
	}

	/** Sets the key's value; returns the value it had, or null when the key is new. */
	public Object put(Object key, Object value) {
		Node n = findEntry(key);
		// An existing key keeps its place in the order; only its value changes.
		if (n != null) return n.setValue(value);
		addEntry(key, value);
		return null;
	}

	/** Removes the key's entry; returns its value, or null when there is none. */
	public Object remove(Object key) {
		Node n = findEntry(key);
		// A null return can't tell a missing key from a key whose value is null.
		if (n == null) return null;
		if (n.previous != null) n.previous.next = n.next;
		else first = n.next;
		if (n.next != null) n.next.previous = n.previous;
		else last = n.previous;
		// The removed node keeps no links, so a reference still held to it doesn't reach the list.
		n.previous = n.next = null;
		return n.value;
	}
}
