package app.threading;

import java.util.concurrent.Executor;

public abstract class DispatchExecutors {

	/**
	 * Wraps the given executor so it can serve as a dispatcher; each call builds a new wrapper.
	 */
	public static Executor toDispatcher(Executor executor) {
		return new ExecutorDispatcher(executor);
	}

}
