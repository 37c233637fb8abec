/*
 * Runs a two-argument suspending block at once on the calling thread instead of dispatching it.
 * startUndispatched invokes the block under the continuation's thread context, then resumes that
 * continuation with the block's failure, or with its result unless the block suspended.
 * invokeUndispatched runs the block against a scope coroutine and completes that coroutine once
 * with the outcome. It returns the suspended marker while the block or child jobs are still
 * pending, and returns the unboxed value on completion. On exceptional completion it throws the
 * stored cause.
 */
package app.coroutines;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.ResultKt;
import kotlin.Result;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

public abstract class UndispatchedStarts {

	public static final void startUndispatched
		(Function2 block, Object receiver, Continuation resumable){
		// The returned continuation, not the argument, is the one passed to the block and resumed
		// afterwards.
		Continuation intercepted = DebugProbesKt.probeCoroutineCreated(resumable);
		Object result;

		try {
			CoroutineContext context = resumable.getContext();
			// The saved state must go back to restoreThreadContext in the finally, so the thread's
			// context is undone even when the block throws.
			Object state = ThreadContextKt.updateThreadContext(context, (Object)null);

			try {
				Object rawResult = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity
					(block, 2))
					.invoke(receiver, intercepted);
				result = rawResult;
			} finally {
				ThreadContextKt.restoreThreadContext(context, state);
			}
		} catch (Throwable throwable) {
			Result.Companion factory = Result.Companion;
			intercepted.resumeWith
				(ResultKt.createFailure(throwable));
			// Returning here makes the failure the only resumption and skips the result check
			// below.
			return;
		}

		// A block that suspended will resume the continuation itself later, so resuming here as
		// well would complete it twice.
		if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
			Result.Companion factory = Result.Companion;
			intercepted.resumeWith(result);
		}
	}

	public static final Object invokeUndispatched
		(ScopeCoroutine target, Object receiver, Function2 block){
		try {
			Object result = null;

			try {
				Object rawResult = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity
					(block, 2))
					.invoke(receiver, target);
				result = rawResult;
			} catch (Throwable errorRef) {
				Throwable error = errorRef;
				// Wrapping the throwable lets makeCompletingOnce complete the coroutine
				// exceptionally instead of the error escaping before completion.
				result = new CompletedExceptionally(error, false);
			}

			Object value;
			if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
				value = IntrinsicsKt.getCOROUTINE_SUSPENDED();
			} else {
				Object rawResult = target.makeCompletingOnce$kotlinx_coroutines_core(result);
				// Completion is waiting on child jobs, so the caller suspends until they finish
				// rather than getting a value now.
				if (rawResult == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
					value = IntrinsicsKt.getCOROUTINE_SUSPENDED();
				} else {
					if (rawResult instanceof CompletedExceptionally) {
						// An exceptional final state reaches the caller as a throw of its stored
						// cause.
						throw ((CompletedExceptionally)rawResult).cause;
					}
					// Strips the job's internal state wrapper so the caller gets the plain result
					// value.
					Object unwrapped = JobSupportKt.unboxState(rawResult);
					value = unwrapped;
				}
			}

			return value;
		} catch (Throwable t) {
			// Throwables from makeCompletingOnce and the rethrown cause both leave here unchecked.
			throw (RuntimeException)sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
