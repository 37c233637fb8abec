/*
 * Builds the context for a new coroutine from a scope's context and an extra context, and walks
 * coroutine stack frames. newCoroutineContext merges the two with mergeContexts, then adds the
 * default dispatcher when no ContinuationInterceptor is present. mergeContexts calls hasFlag on
 * both inputs. When either reports true, it rebuilds each side by folding from EmptyContext before
 * joining them; otherwise it joins them with plus directly.
 */
package concurrency;

import app.coroutine.EmptyContext;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.UndispatchedCoroutine;

public abstract class ContextUtils {
    private static final CoroutineContext mergeContexts(final CoroutineContext original, final CoroutineContext appended, boolean isNew) {
        boolean originalHasFlag = hasFlag(original);
        boolean appendedHasFlag = hasFlag(appended);
        CoroutineContext merged;
        if (originalHasFlag || appendedHasFlag) {
            final Ref.ObjectRef rest = new Ref.ObjectRef();
            // Kept in a Ref so the appended side can be swapped for its folded form below.
            rest.element = appended;
            final EmptyContext emptyContext = EmptyContext.INSTANCE;
            // Adds each folded element onto the accumulated context
            final class PlusFold extends Lambda implements Function2 {
                public final CoroutineContext combine(CoroutineContext acc, CoroutineContext.Element element) {
                    CoroutineContext sum = acc.plus(element);

                    return sum;
                }

                PlusFold() {
                    super(2);
                }

                @Override
                public Object invoke(Object acc, Object element) {
                    return this.combine((CoroutineContext)acc, (CoroutineContext.Element)element);
                }
            }

            // Rebuilding starts from EmptyContext, so each element of original is added again in
            // fold order.
            CoroutineContext folded = (CoroutineContext) original.fold(emptyContext, new PlusFold());
            if (appendedHasFlag) {
                rest.element = ((CoroutineContext)rest.element).fold(emptyContext, ContextFold.INSTANCE);
            }

            // Appended goes on the right, so by CoroutineContext.plus its elements replace any
            // elements of original that share a key.
            merged = folded.plus((CoroutineContext)rest.element);
        } else {
            merged = original.plus(appended);
        }

        return merged;
    }

    private static final boolean hasFlag(CoroutineContext coroutineContext) {
        // Folds from false using ContextBoolFold, whose step returns the accumulator unchanged.
        return ((Boolean)coroutineContext.fold(Boolean.valueOf(false), ContextBoolFold.INSTANCE)).booleanValue();
    }

    public static final CoroutineContext newCoroutineContext(CoroutineScope coroutineScope, CoroutineContext coroutineContext) {
        CoroutineContext mergeContexts = mergeContexts(coroutineScope.getCoroutineContext(), coroutineContext, true);
        // Example: a scope context holding only a Job, with an empty extra context, has no
        // interceptor, so Dispatchers.getDefault() is added. A context that already has a
        // dispatcher, or that is the default dispatcher itself, is returned as merged.
        return mergeContexts != Dispatchers.getDefault() && mergeContexts.get(ContinuationInterceptor.Key) == null ? mergeContexts.plus(Dispatchers.getDefault()) : mergeContexts;
    }

    public static final UndispatchedCoroutine findRoot(CoroutineStackFrame frame) {
        // Follows getCallerFrame links until the chain ends.
        do
            frame = frame.getCallerFrame();
        while (frame != null);
        return null;
    }

    public static final UndispatchedCoroutine checkFrame(Continuation continuation, CoroutineContext coroutineContext, Object obj) {
        // Only stack-frame continuations whose context holds SingletonKey have their caller frames
        // walked.
        if (!(continuation instanceof CoroutineStackFrame))
            return null;
        if (coroutineContext.get(SingletonKey.INSTANCE) != null)
            findRoot((CoroutineStackFrame) continuation);
        return null;
    }

    public static final String describe(CoroutineContext coroutineContext) {
        return null;
    }
}
