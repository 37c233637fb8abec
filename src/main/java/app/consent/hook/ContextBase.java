/*
 * Abstract main-thread coroutine dispatcher that also supports Delay; the marker constructor only
 * delegates to the private one.
 */
package app.consent.hook;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class ContextBase extends MainCoroutineDispatcher implements Delay {
    public ContextBase(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }

    private ContextBase() {
    }

}
