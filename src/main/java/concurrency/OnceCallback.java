/*
 * Job node whose invoke and handle both pass a Throwable cause to a Function1, with an atomic int
 * flag deciding which call gets to run it.
 */
package concurrency;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

// Runs its callback at most once, whichever thread gets there first
final class OnceCallback extends JobNode {
    /**
     * The updater finds _invoked by name, so that field must stay a volatile int with this name or
     * class setup fails.
     */
    private static final AtomicIntegerFieldUpdater UPDATER = AtomicIntegerFieldUpdater.newUpdater(OnceCallback.class, "_invoked");
    private volatile int _invoked = 0;

    private final Function1 callback;

    public OnceCallback(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public Object invoke(Object p1) {
        this.handle((Throwable)p1);
        return Unit.INSTANCE;
    }

    @Override
    public void handle(Throwable cause) {
        // Only the call that flips 0 to 1 invokes the callback; later or racing calls do nothing,
        // and a null cause is passed on as is.
        if (UPDATER.compareAndSet(this, 0, 1)) {
            this.callback.invoke(cause);
        }
    }
}
