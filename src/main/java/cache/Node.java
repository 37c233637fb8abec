/*
 * A doubly linked map entry whose key is fixed once it is made. Its value, previous and next
 * fields are public and changed in place by LinkedCache, and setValue returns the value it
 * replaced.
 */
package cache;

import java.util.Map;

/** An entry of LinkedCache's list: key, value and its neighbours. */
public class Node implements Map.Entry {
	public final Object key;
	public Object value;
	public Node previous;
	public Node next;

	public Node(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public Object setValue(Object value) {
		Object old = this.value;
		this.value = value;
		return old;
	}
}
