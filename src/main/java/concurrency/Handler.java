/*
 * Context element interface for handling a Throwable raised in a coroutine context. It is found by
 * its KEY, the only Key instance since Key's constructor is private.
 */
package concurrency;

import kotlin.coroutines.CoroutineContext;
import java.lang.reflect.InvocationTargetException;

public interface Handler extends CoroutineContext.Element {
    Key KEY = Key.INSTANCE;

    void handleException(CoroutineContext coroutineContext, Throwable th) throws IllegalAccessException, InvocationTargetException;

    final class Key implements CoroutineContext.Key {
        static final Key INSTANCE = new Key();

        private Key() {
        }
    }
}
