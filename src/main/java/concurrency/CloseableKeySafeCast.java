/*
 * One-argument function used by CloseableElement.KEY; it returns a context element cast to
 * CloseableElement, or null for any other element.
 */
package concurrency;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class CloseableKeySafeCast extends Lambda implements Function1 {
    public static final CloseableKeySafeCast INSTANCE = new CloseableKeySafeCast();

    CloseableKeySafeCast() {
        super(1);
    }

    public final CloseableElement safeCast(CoroutineContext.Element element) {
        return element instanceof CloseableElement ? (CloseableElement) element : null;
    }

    @Override
    public Object invoke(Object element) {
        // An argument that is not a CoroutineContext.Element fails the cast with a
        // ClassCastException.
        return safeCast((CoroutineContext.Element) element);
    }
}
