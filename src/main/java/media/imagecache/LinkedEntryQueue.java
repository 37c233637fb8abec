/*
 * A FIFO queue of Request objects held in a doubly linked list whose nodes come from an ObjectPool
 * and go back to it on removal. Requests are added at the tail and taken from the head, and a
 * request can also be pulled out from anywhere by its view id. No method locks, so callers must
 * serialize access; ThumbnailLoader does this with its queueLock.
 */
package media.imagecache;

public class LinkedEntryQueue {
    private final ObjectPool<Node> nodePool = new ObjectPool<>(10, 3) {
        @Override
        public Node create() {
            return new Node();
        }
    };
    private Node head;
    private Node tail;
    private int size = 0;

    /**
     * Linear scan from the head; returns the oldest node whose request has this view id, or null
     * if there is none.
     */
    private Node findByKey(int viewId) {
        Node n;
        for (n = head; n != null; n = n.next) {
            Request r = (Request) n.value;
            if (viewId == r.getViewId()) {
                break;
            }
        }
        return n;
    }

    private void unlink(Node node) {
        if (node == head) {
            head = node.next;
            if (head == null) {
                tail = null;
            } else {
                head.prev = null;
            }
        } else if (node == tail) {
            tail = node.prev;
            if (tail != null) {
                tail.next = null;
            }
        } else {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
        // Fields are cleared before the node returns to the pool, so a pooled node keeps no
        // request reachable.
        node.next = null;
        node.prev = null;
        node.value = null;
        --size;
        nodePool.release(node);
    }

    public void add(Request entry) {
        Node prev = tail;
        Node n = nodePool.acquire().set(prev, entry, null);
        tail = n;
        if (prev != null) {
            prev.next = n;
        } else {
            head = n;
        }
        ++size;
    }

    public Request poll() {
        Node head = this.head;
        if (head == null) {
            return null;
        }
        Request result = (Request) head.value;
        unlink(head);
        return result;
    }

    public Request removeByKey(int viewId) {
        Node node = findByKey(viewId);
        if (node == null) {
            return null;
        }
        Request entry = (Request) node.value;
        unlink(node);
        return entry;
    }
}
