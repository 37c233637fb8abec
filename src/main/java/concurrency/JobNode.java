package concurrency;

import kotlin.jvm.functions.Function1;

/**
 * A completion handler node, as kotlinx.coroutines.JobNode; that class can't be extended from Java
 * (its invoke(Throwable) returns void beside Function1's Unit), so the handler method is handle.
 */
abstract class JobNode implements Function1 {
	/**
	 * Following the completion-handler contract, cause is null when the job completed normally.
	 */
	public abstract void handle(Throwable cause);
}
