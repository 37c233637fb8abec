/*
 * Two-argument fold step for CoroutineContext.fold that returns the accumulated Boolean unchanged
 * and ignores each element, so a fold with it yields its initial value.
 */
package concurrency;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class ContextBoolFold extends Lambda implements Function2 {
    public static final ContextBoolFold INSTANCE = new ContextBoolFold();

    public final Boolean combine(boolean flag, CoroutineContext.Element second) {
        return flag;
    }

    ContextBoolFold() {
        super(2);
    }

    @Override
    public Object invoke(Object flag, Object second) {
        // A null accumulator would fail when unboxed to boolean.
        return this.combine((Boolean)flag, (CoroutineContext.Element)second);
    }
}
