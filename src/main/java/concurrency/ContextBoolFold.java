package concurrency;

import app.coroutine.CoroutineContext;
import functions.Combiner;
import runtime.LambdaBase;

final class ContextBoolFold extends LambdaBase implements Combiner {
    public static final ContextBoolFold INSTANCE = new ContextBoolFold();

    /**
     * Returns the accumulator unchanged and ignores the element. A fold using this yields its
     * initial value.
     */
    public final Boolean combine(boolean flag, CoroutineContext.Element second) {
        return flag;
    }

    ContextBoolFold() {
        // The 2 matches the two-argument invoke below.
        super(2);
    }

    @Override
    public Object invoke(Object flag, Object second) {
        return this.combine((Boolean)flag, (CoroutineContext.Element)second);
    }
}
