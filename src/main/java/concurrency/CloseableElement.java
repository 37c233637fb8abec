package concurrency;

import app.coroutine.AbstractKey;
import java.io.Closeable;
import runtime.DefaultArgs;

public abstract class CloseableElement extends KeyedElement implements Closeable {
    /**
     * The key is built on KeyedElement.KEY and uses CloseableKeySafeCast to pick out
     * CloseableElement instances.
     */
    public static final Key KEY = new Key(null);

    public static final class Key extends AbstractKey {
        /**
         * The marker is ignored. This constructor only reaches the private one.
         */
        public Key(DefaultArgs marker) {
            this();
        }

        private Key() {
            super(KeyedElement.KEY, CloseableKeySafeCast.INSTANCE);
        }
    }
}
