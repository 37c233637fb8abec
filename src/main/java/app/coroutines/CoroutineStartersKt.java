/*
 * Starts coroutines through their interceptor with cancellable resumption. If anything throws
 * during the start, it resumes a given continuation with a failure and then rethrows the throwable
 * unchecked. startCoroutineCatching resumes an existing continuation, and on failure reports to
 * its second argument rather than its first. startCoroutineWithReceiver first builds the coroutine
 * from a two-argument block and its receiver. The variant with a bit mask drops the cancel handler
 * when bit 0x4 is set.
 */
package app.coroutines;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.Result;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStartersKt {

	public static final void startCoroutineCatching(Continuation resumable, Continuation receiver){
		try {
			Continuation intercepted = IntrinsicsKt.intercepted(resumable);
			Result.Companion factory = Result.Companion;
			// The null cancel handler is the launch call's default, not an explicit handler.
			DispatchedContinuationKt.resumeCancellableWith
				(intercepted, Unit.INSTANCE, null);
		} catch (Throwable throwable) {
			failCoroutine(receiver, throwable);
		}
	}

	// Resumes with the failure, then rethrows it.
	private static void failCoroutine(Continuation resumable, Throwable throwable){
		try {
			Result.Companion factory = Result.Companion;
			resumable.resumeWith
				(ResultKt.createFailure(throwable));
			// The throw lands in the catch below, which rethrows it unchecked; a throwable raised
			// by resumeWith itself takes that same path instead.
			throw throwable;
		} catch (Throwable t) {
			throw (RuntimeException)sneakyThrow(t);
		}
	}

	public static final void startCoroutineWithReceiver
		(Function2 block
		 , Object receiver
		 , Continuation resumable
		 , Function1 cancelHandler){
		try {
			Continuation intercepted = IntrinsicsKt.intercepted(
				IntrinsicsKt.createCoroutineUnintercepted
					(block, receiver, resumable));
			Result.Companion factory = Result.Companion;
			DispatchedContinuationKt.resumeCancellableWith
				(intercepted, Unit.INSTANCE, cancelHandler);
		} catch (Throwable throwable) {
			failCoroutine(resumable, throwable);
		}
	}

	public static void startCoroutineWithReceiverOptional
		(Function2 block
		 , Object receiver
		 , Continuation resumable
		 , Function1 cancelHandler
		 , int i
		 , Object ignored){
		// With i = 4, 4 & 0x4 is nonzero, so the handler is replaced by null; with i = 3 it is 0,
		// so the given handler is kept.
		startCoroutineWithReceiver
			(block, receiver, resumable, (i & 0x4) != 0 ? null : cancelHandler);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so any throwable leaves here undeclared; callers put throw
		// before the result, which is never returned, so their own code needs no return value.
		throw (T) thrown;
	}
}
