package app.coroutines;

import app.coroutine.internal.Launcher;

import app.core.Empty;
import app.core.Failures;
import app.core.Outcome;

import app.coroutine.Resumable;
import app.coroutine.intrinsics.Intrinsics;

import app.functions.CancelHandler;
import app.functions.SuspendBlock;

public abstract class CoroutineStartersKt {

	public static final void startCoroutineCatching(Resumable resumable, Resumable receiver){
		try {
			// Interception happens inside the try so a failure here also reaches the receiver.
			Resumable intercepted = Intrinsics.intercept(resumable);
			Outcome.Factory factory = Outcome.factory;
			// The trailing arguments 2 and null select the defaults of the launch call, not an
			// explicit cancel handler.
			Launcher.launchWithDefaults
				(intercepted, Outcome.of(Empty.VALUE), null, 2, null);
		} catch (Throwable throwable) {
			// Any failure while starting is delivered to the receiver and then rethrown to the
			// caller.
			failCoroutine(receiver, throwable);
		}
	}

	// Resumes with the failure, then rethrows it.
	private static void failCoroutine(Resumable resumable, Throwable throwable){
		try {
			Outcome.Factory factory = Outcome.factory;
			resumable.complete
				(Outcome.of(Failures.wrap(throwable)));
			// Rethrowing after completing means the caller sees the same throwable the resumable
			// got.
			throw throwable;
		} catch (Throwable t) {
			throw (RuntimeException)sneakyThrow(t);
		}
	}

	public static final void startCoroutineWithReceiver
		(SuspendBlock block
		 , Object receiver
		 , Resumable resumable
		 , CancelHandler cancelHandler){
		try {
			Resumable intercepted = Intrinsics.intercept(
				Intrinsics.createUnintercepted
					(block, receiver, resumable));
			Outcome.Factory factory = Outcome.factory;
			Launcher.launchWith
				(intercepted, Outcome.of(Empty.VALUE), cancelHandler);
		} catch (Throwable throwable) {
			failCoroutine(resumable, throwable);
		}
	}

	/**
	 * Bit 0x4 of i marks the cancel handler as omitted, so null is passed in its place; ignored is
	 * never read.
	 */
	public static void startCoroutineWithReceiverOptional
		(SuspendBlock block
		 , Object receiver
		 , Resumable resumable
		 , CancelHandler cancelHandler
		 , int i
		 , Object ignored){
		startCoroutineWithReceiver
			(block, receiver, resumable, (i & 0x4) != 0 ? null : cancelHandler);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
