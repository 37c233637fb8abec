package app.coroutines;

import app.coroutine.job.FailedState;
import app.coroutine.job.JobStates;

import app.coroutine.internal.ResumeTarget;
import app.coroutine.internal.ThreadContexts;

import app.core.Failures;
import app.core.Outcome;

import app.coroutine.ExecContext;
import app.coroutine.Resumable;
import app.coroutine.intrinsics.Intrinsics;
import app.coroutine.probes.Interceptor;

import app.functions.SuspendBlock;

import app.typecheck.FunctionTypes;

public abstract class UndispatchedStarts {

	/**
	 * Runs the block at once on the calling thread instead of dispatching it, and completes the
	 * resumable unless the block suspended.
	 */
	public static final void startUndispatched
		(SuspendBlock block, Object receiver, Resumable resumable){
		Resumable intercepted = Interceptor.track(resumable);
		Object result;

		try {
			ExecContext context = resumable.getContext();
			// The thread context is switched for the call and always restored in the finally
			// block, even when the block throws.
			Object state = ThreadContexts.updateContext(context, (Object)null);

			try {
				Object rawResult = ((SuspendBlock) FunctionTypes.ensureArity
					(block, 2))
					.invoke(receiver, intercepted);
				result = rawResult;
			} finally {
				ThreadContexts.restoreContext(context, state);
			}
		} catch (Throwable throwable) {
			Outcome.Factory factory = Outcome.factory;
			intercepted.complete
				(Outcome.of(Failures.wrap(throwable)));
			return;
		}

		// A suspended marker means the block will complete the resumable itself later, so only a
		// direct result is delivered now.
		if (result != Intrinsics.getCoroutineSuspended()) {
			Outcome.Factory factory = Outcome.factory;
			intercepted.complete(Outcome.of(result));
		}
	}

	/**
	 * Runs the block right away against the target and returns its value, the suspended marker, or
	 * throws the failure cause.
	 */
	public static final Object invokeUndispatched
		(ResumeTarget target, Object receiver, SuspendBlock block){
		try {
			Object result = null;

			try {
				Object rawResult = ((SuspendBlock) FunctionTypes.ensureArity
					(block, 2))
					.invoke(receiver, target);
				result = rawResult;
			} catch (Throwable errorRef) {
				Throwable error = errorRef;
				// A throw is turned into a failed state so it goes through tryResume like a normal
				// result.
				result = new FailedState(error, false, 2
					, null);
			}

			Object value;
			if (result == Intrinsics.getCoroutineSuspended()) {
				value = Intrinsics.getCoroutineSuspended();
			} else {
				Object rawResult = target.tryResume(result);
				// RETRY means the target cannot take the result now, so the caller is told it
				// suspended.
				if (rawResult == JobStates.RETRY) {
					value = Intrinsics.getCoroutineSuspended();
				} else {
					if (rawResult instanceof FailedState) {
						// A failed state coming back from the target is rethrown as its cause.
						throw ((FailedState)rawResult).cause;
					}
					Object unwrapped = JobStates.unwrap(rawResult);
					value = unwrapped;
				}
			}

			return value;
		} catch (Throwable t) {
			throw (RuntimeException)sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
