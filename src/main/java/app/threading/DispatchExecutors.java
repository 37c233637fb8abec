/*
 * Wraps a plain Executor as a coroutine dispatcher, so coroutine work runs on that executor.
 */
package app.threading;

import java.util.concurrent.Executor;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcherImpl;

public abstract class DispatchExecutors {

	public static CoroutineDispatcher toDispatcher(Executor executor) {
		return new ExecutorCoroutineDispatcherImpl(executor);
	}

}
