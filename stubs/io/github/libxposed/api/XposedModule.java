/*
 * Stand-in for the libxposed API's module base class. The framework part behind it is
 * {@link XposedHost}: it creates the entry class and hands it the loaded package.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {

    @Override
    public final HookBuilder hook(Executable origin) {
        return hooker -> XposedHost.addHook(origin, hooker);
    }

    /** Called by the host once the target app's package is loaded in this process. */
    public abstract void onPackageLoaded(String packageName, ClassLoader classLoader);
}
