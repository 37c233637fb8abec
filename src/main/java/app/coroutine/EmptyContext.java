/*
 * A singleton coroutine context with no elements: get returns null, fold returns the initial value
 * untouched, plus returns the other context and minusKey returns this same instance.
 */
package app.coroutine;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements CoroutineContext, Serializable {
	/**
	 * The private constructor makes this the only instance created here.
	 */
	public static final EmptyContext INSTANCE = new EmptyContext();

	@Override
	public CoroutineContext.Element get(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return null;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public Object fold(Object initial, Function2 operation) {
		Intrinsics.checkNotNullParameter(operation, "operation");
		return initial;
	}

	@Override
	public String toString() {
		return "EmptyCoroutineContext";
	}

	@Override
	public CoroutineContext plus(CoroutineContext context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// Empty plus a context is just that context, so no combined context is built.
		return context;
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return this;
	}

	private EmptyContext() {}
}
