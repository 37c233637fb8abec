/*
 * Fold step that adds each element onto the accumulated context with plus, so folding a context
 * from an empty one rebuilds it element by element; ContextUtils applies it to the appended
 * context.
 */
package concurrency;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class ContextFold extends Lambda implements Function2 {
    public static final ContextFold INSTANCE = new ContextFold();

    public final CoroutineContext combine(CoroutineContext acc, CoroutineContext.Element element) {
        return acc.plus(element);
    }

    ContextFold() {
        super(2);
    }

    @Override
    public Object invoke(Object acc, Object element) {
        return this.combine((CoroutineContext)acc, (CoroutineContext.Element)element);
    }
}
