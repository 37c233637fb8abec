/*
 * A reusable two-way link; set refills all three fields and returns the same node.
 */
package media.imagecache;

/** A link of LinkedEntryQueue. */
public class Node {
	public Node prev;
	public Node next;
	public Object value;

	public Node set(Node prev, Object value, Node next) {
		this.prev = prev;
		this.value = value;
		this.next = next;
		return this;
	}
}
