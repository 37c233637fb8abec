/*
 * Abstract coroutine dispatcher that is also Closeable. Its KEY is built on
 * CoroutineDispatcher.Key together with CloseableKeySafeCast, which passes on only elements that
 * are CloseableElement instances.
 */
package concurrency;

import app.coroutine.AbstractKey;
import java.io.Closeable;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.CoroutineDispatcher;

public abstract class CloseableElement extends CoroutineDispatcher implements Closeable {
    public static final Key KEY = new Key(null);

    public static final class Key extends AbstractKey {
        public Key(DefaultConstructorMarker marker) {
            this();
        }

        private Key() {
            super(CoroutineDispatcher.Key, CloseableKeySafeCast.INSTANCE);
        }
    }
}
