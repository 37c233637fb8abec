/*
 * A base for coroutine context elements that stores only its key. It hands get, fold, plus and
 * minusKey to the Kotlin Element default implementations, so a subclass behaves as a one-element
 * context under the constructor's key.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineContextElement implements CoroutineContext.Element {
	private final CoroutineContext.Key key;

	public CoroutineContextElement(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		// A null key is rejected here, and getKey returns it, which is the key the default get and
		// minusKey compare against.
		this.key = key;
	}

	@Override
	public CoroutineContext.Element get(CoroutineContext.Key key) {
		return CoroutineContext.Element.DefaultImpls.get(this, key);
	}

	@Override
	public CoroutineContext.Key getKey() {
		return key;
	}

	@Override
	public Object fold(Object initial, Function2 operation) {
		return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
	}

	@Override
	public CoroutineContext plus(CoroutineContext context) {
		return CoroutineContext.Element.DefaultImpls.plus(this, context);
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key key) {
		return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
	}
}
