package concurrency;

import app.coroutine.Continuation;
import app.support.Result;
import app.support.ResultKt;
import functions.Initializer;
import runtime.DefaultArgs;

public abstract class ResultUtils {
    /**
     * A Failure state is turned back into a failure Result before unwrapping. Any other state is
     * unwrapped directly.
     */
    public static final Object unwrapValue(java.lang.Object state, Continuation continuation) {
        java.lang.Object result;
        if (state instanceof Failure) {
            Result.Companion companion = Result.companion;
            result = Result.unwrap(ResultKt.createFailure(((Failure)state).cause));
        } else {
            result = Result.unwrap(state);
        }

        return result;
    }

    /**
     * A failed result becomes a Failure holding its exception. A successful one is returned
     * unchanged.
     */
    public static final java.lang.Object wrapFailure(java.lang.Object state, Resumable caller) {
        java.lang.Throwable failure = Result.exceptionOrNull(state);
        return failure != null ? new Failure(failure, false, 2, (DefaultArgs)null) : state;
    }

    /**
     * On success, a non-null callback wraps the state in Transformed. On failure the callback is
     * dropped.
     */
    public static final java.lang.Object mapResult(java.lang.Object state, Initializer onCancellation) {
        java.lang.Throwable failure = Result.exceptionOrNull(state);
        java.lang.Object result;
        if (failure == null) {
            result = state;
            if (onCancellation != null) {
                result = new Transformed(state, onCancellation);
            }
        } else {
            result = (java.lang.Object)(new Failure(failure, false, 2, (DefaultArgs)null));
        }

        return result;
    }

    public static java.lang.Object mapResult$default(java.lang.Object state, Initializer onCancellation, int mask, java.lang.Object unused) {
        // Bit 0 of mask set means the caller left out onCancellation, so it becomes null.
        if ((mask & 1) != 0) {
            onCancellation = (Initializer)null;
        }

        return mapResult(state, onCancellation);
    }
}
