/*
 * Coroutine context element that is its own key: getKey returns the single INSTANCE, so a lookup
 * with SingletonKey.INSTANCE finds it, as ContextUtils.checkFrame does. The other context
 * operations delegate to CoroutineContext.Element.DefaultImpls, and the private constructor leaves
 * INSTANCE as the only instance.
 */
package concurrency;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

final class SingletonKey implements CoroutineContext.Element, CoroutineContext.Key {
    public static final SingletonKey INSTANCE = new SingletonKey();

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext.Key getKey() {
        return this;
    }

    private SingletonKey() {}
}
