/*
 * Converts between Kotlin Result values and the completion states kotlinx.coroutines keeps for
 * continuations.
 */
package concurrency;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CompletedWithCancellation;

public abstract class ResultUtils {
    public static final Object unwrapValue(java.lang.Object state, Continuation continuation) {
        java.lang.Object result;
        if (state instanceof CompletedExceptionally) {
            Result.Companion companion = Result.Companion;
            // A CompletedExceptionally state becomes a Result failure holding its cause; any other
            // state is already the value and is returned unchanged.
            result = ResultKt.createFailure(((CompletedExceptionally)state).cause);
        } else {
            result = state;
        }

        return result;
    }

    public static final java.lang.Object wrapFailure(java.lang.Object state, CancellableContinuation caller) {
        java.lang.Throwable failure = state instanceof Result.Failure ? ((Result.Failure)state).exception : null;
        // A Result.Failure becomes CompletedExceptionally with its exception and false as the
        // second argument; successful values pass through.
        return failure != null ? new CompletedExceptionally(failure, false) : state;
    }

    public static final java.lang.Object mapResult(java.lang.Object state, Function1 onCancellation) {
        java.lang.Throwable failure = state instanceof Result.Failure ? ((Result.Failure)state).exception : null;
        java.lang.Object result;
        if (failure == null) {
            result = state;
            if (onCancellation != null) {
                // A success with a cancellation handler is wrapped so the handler travels with the
                // value; on failure the handler is dropped.
                result = new CompletedWithCancellation(state, onCancellation);
            }
        } else {
            result = (java.lang.Object)(new CompletedExceptionally(failure, false));
        }

        return result;
    }

    public static java.lang.Object mapResult$default(java.lang.Object state, Function1 onCancellation, int mask, java.lang.Object unused) {
        // Bit 0 of mask marks onCancellation as omitted, so a mask of 1 calls mapResult with null
        // whatever was passed.
        if ((mask & 1) != 0) {
            onCancellation = (Function1)null;
        }

        return mapResult(state, onCancellation);
    }
}
