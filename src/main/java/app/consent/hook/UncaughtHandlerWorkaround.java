/*
 * Coroutine exception handler that, on API levels 26 and 27, forwards each exception to the
 * handler returned by Thread's getUncaughtExceptionPreHandler, which it finds by reflection. The
 * lookup result is cached in preHandler, so reflection runs only while the field still holds the
 * sentinel.
 */
package app.consent.hook;

import concurrency.Handler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import app.coroutine.CoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

/**
 * Passes uncaught exceptions to the platform's pre-handler on API levels 26 and 27.
 */
public final class UncaughtHandlerWorkaround extends CoroutineContextElement implements Handler {

    // Holds this instance until the lookup has run, then the found method or null.
    private volatile Object preHandler;

    /**
     * Registers under Handler.KEY, so the base class can find this as the coroutine exception
     * handler.
     */
    public UncaughtHandlerWorkaround() {
        super(Handler.KEY);
        this.preHandler = this;
    }

    private final Method getPreHandlerMethod() {
        Object obj = this.preHandler;
        // The sentinel means no lookup has run yet; any other value, including a cached null for a
        // method that was not found, is returned directly.
        if (obj != this) {
            return (Method) obj;
        }
        Method method = null;
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // Only a public static method qualifies, because it is later invoked with a null
            // receiver and no arguments.
            if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                method = declaredMethod;
            }
        } catch (Throwable unused) {
        }
        this.preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Outside levels 26 to 27 inclusive, the exception is not forwarded here.
        if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28) {
            Object objInvoke = null;
            Method preHandlerMethod = getPreHandlerMethod();
            if (preHandlerMethod != null) {
                objInvoke = preHandlerMethod.invoke(null, new Object[0]);
            }
            // A null or non-handler result from the invoke means nothing is forwarded.
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = objInvoke instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) objInvoke : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
