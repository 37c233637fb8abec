/*
 * Starts a coroutine from a two-argument suspend block. It creates the coroutine unintercepted
 * with the receiver and completion and wraps it with the context's interceptor.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation intercepted = IntrinsicsKt.intercepted(
                IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
        Result.Companion resultCompanion = Result.Companion;
        // A single resume with Unit runs the block's first step, and completion later gets the
        // block's result.
        intercepted.resumeWith(Unit.INSTANCE);
    }
}
