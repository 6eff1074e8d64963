/*
 * Stand-in for the libxposed API (the Xposed framework is a host that cannot be had here).
 * Written from this module's callers only: hook(Executable).intercept(Hooker), Hooker and Chain.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** Starts a hook on a method or constructor; the interceptor is given to the returned builder. */
    HookBuilder hook(Executable origin);

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    /** One interceptor: it may proceed, proceed with other arguments, or return without proceeding. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method as it passes through the interceptors. */
    interface Chain {
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        /** The live argument list: changes made to it are what {@link #proceed()} passes on. */
        List<Object> getArgs();

        Object getArg(int index);

        /** The receiver; for a hooked constructor, the new object once {@link #proceed()} has run. */
        Object getThisObject();
    }
}
