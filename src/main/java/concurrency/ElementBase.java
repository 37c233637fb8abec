/*
 * Abstract coroutine context element whose subclasses all pass the same KEY to their superclass,
 * so they share one key in a context; outside Key, it can be created only through its marker
 * constructor.
 */
package concurrency;

import app.coroutine.CoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ElementBase extends CoroutineContextElement {
    public static final Key KEY = new Key(null);

    protected ElementBase() {
        super(KEY);
    }

    public static final class Key implements CoroutineContext.Key {
        private Key() {
        }

        public Key(DefaultConstructorMarker marker) {
           this();
        }
    }
}
