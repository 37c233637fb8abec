package concurrency;

import app.coroutine.CoroutineContext;
import app.coroutine.CoroutineContextElement;
import runtime.DefaultArgs;

public abstract class ElementBase extends CoroutineContextElement {
    public static final Key KEY = new Key(null);

    protected ElementBase() {
        super((Key)null);
    }

    public static final class Key implements CoroutineContext.Key {
        private Key() {
        }

        public Key(DefaultArgs marker) {
           this();
        }
    }
}
