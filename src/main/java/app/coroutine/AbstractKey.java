/*
 * A coroutine context key for a subtype of a base key. It records the topmost base key and a cast
 * function, so matches accepts this key or that base key, and cast narrows a found element through
 * the function.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractKey implements CoroutineContext.Key {
	private final Function1 safeCast;
	private final CoroutineContext.Key topmostKey;

	public AbstractKey(CoroutineContext.Key baseKey, Function1 safeCast) {
		Intrinsics.checkNotNullParameter(baseKey, "baseKey");
		Intrinsics.checkNotNullParameter(safeCast, "safeCast");
		this.safeCast = safeCast;
		// Chained keys collapse to the first base key that isn't an AbstractKey, so a key built on
		// another AbstractKey still matches the root key.
		this.topmostKey = baseKey instanceof AbstractKey ? ((AbstractKey) baseKey).topmostKey : baseKey;
	}

	public final boolean matches(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return key == this || topmostKey == key;
	}

	public final CoroutineContext.Element cast(CoroutineContext.Element element) {
		Intrinsics.checkNotNullParameter(element, "element");
		return (CoroutineContext.Element) safeCast.invoke(element);
	}
}
