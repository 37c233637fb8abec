package concurrency;

import app.coroutine.Continuation;
import app.coroutine.ContinuationInterceptor;
import app.coroutine.CoroutineContext;
import app.coroutine.EmptyContext;
import frames.Frame;
import functions.Combiner;
import runtime.LambdaBase;
import runtime.ObjectRef;

public abstract class ContextUtils {
    /**
     * When neither context reports the flag, this is a plain plus. Otherwise original is rebuilt
     * element by element, appended too if it is flagged, and the two are joined.
     */
    private static final CoroutineContext mergeContexts(final CoroutineContext original, final CoroutineContext appended, boolean isNew) {
        boolean originalHasFlag = hasFlag(original);
        boolean appendedHasFlag = hasFlag(appended);
        CoroutineContext merged;
        if (originalHasFlag || appendedHasFlag) {
            // The holder lets appended be replaced by its refolded form before the final plus.
            final ObjectRef rest = new ObjectRef();
            rest.value = appended;
            final EmptyContext emptyContext = EmptyContext.INSTANCE;
            // Adds each folded element onto the accumulated context
            final class PlusFold extends LambdaBase implements Combiner {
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

            // Folds from the empty context, adding each element of original in turn.
            CoroutineContext folded = (CoroutineContext) original.fold(emptyContext, new PlusFold());
            if (appendedHasFlag) {
                rest.value = ((CoroutineContext)rest.value).fold(emptyContext, ContextFold.INSTANCE);
            }

            merged = folded.plus((CoroutineContext)rest.value);
        } else {
            merged = original.plus(appended);
        }

        return merged;
    }

    private static final boolean hasFlag(CoroutineContext coroutineContext) {
        // Folds from false using ContextBoolFold over every element of the context.
        return ((Boolean)coroutineContext.fold(Boolean.valueOf(false), ContextBoolFold.INSTANCE)).booleanValue();
    }

    public static final CoroutineContext newCoroutineContext(CoroutineScope coroutineScope, CoroutineContext coroutineContext) {
        CoroutineContext mergeContexts = mergeContexts(coroutineScope.getContext(), coroutineContext, true);
        // DefaultContext is added only when the result has no ContinuationInterceptor and is not
        // DefaultContext itself, so a supplied interceptor takes precedence.
        return mergeContexts != DefaultContext.get() && mergeContexts.get(ContinuationInterceptor.Key) == null ? mergeContexts.plus(DefaultContext.get()) : mergeContexts;
    }

    public static final Handle findRoot(Frame frame) {
        do
            frame = frame.parent();
        while (frame != null);
        return null;
    }

    public static final Handle checkFrame(Continuation continuation, CoroutineContext coroutineContext, Object obj) {
        if (!(continuation instanceof Frame))
            return null;
        if (coroutineContext.get(SingletonKey.INSTANCE) != null)
            findRoot((Frame) continuation);
        return null;
    }

    public static final String describe(CoroutineContext coroutineContext) {
        return null;
    }
}
