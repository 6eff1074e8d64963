/*
 * Stand-in for the Xposed framework's part (not an API class): it keeps the interceptors of each
 * hooked method and chains them, lets a caller (a test or the example, playing the target app)
 * run a hooked method through them, the last proceed() running the real method by reflection,
 * and loads the module's entry class the way the framework does, from java_init.list.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedHost {

    public static final String JAVA_INIT_LIST = "META-INF/xposed/java_init.list";

    private static final Map<Executable, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();

    private XposedHost() {}

    static void addHook(Executable origin, XposedInterface.Hooker hooker) {
        if (origin == null || hooker == null) throw new IllegalArgumentException("hook needs a method and a hooker");
        HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    /** The methods and constructors that have at least one interceptor. */
    public static List<Executable> hookedMethods() {
        return new ArrayList<>(HOOKS.keySet());
    }

    public static int interceptorCount(Executable origin) {
        List<XposedInterface.Hooker> list = HOOKS.get(origin);
        return list == null ? 0 : list.size();
    }

    /** Forgets every hook, as a new process would. */
    public static void reset() {
        HOOKS.clear();
    }

    /**
     * Loads each entry class named in the module's java_init.list and hands it the package.
     */
    public static List<XposedModule> loadModule(ClassLoader moduleLoader, String packageName, ClassLoader appLoader)
            throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        try (InputStream in = moduleLoader.getResourceAsStream(JAVA_INIT_LIST)) {
            if (in == null) throw new IllegalStateException(JAVA_INIT_LIST + " not found");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                XposedModule module = (XposedModule) moduleLoader.loadClass(line).getDeclaredConstructor().newInstance();
                module.onPackageLoaded(packageName, appLoader);
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * Calls a method (or constructor, with a null receiver) as the target app would: through its
     * interceptors, in the order they were added, and last the real code. A constructor call
     * returns the new object.
     */
    public static Object call(Executable origin, Object thisObject, Object... args) throws Throwable {
        List<XposedInterface.Hooker> hookers = HOOKS.get(origin);
        Object[] snapshot = hookers == null ? new Object[0] : hookers.toArray();
        HostChain chain = new HostChain(origin, thisObject, args, snapshot, 0);
        Object result = chain.proceed();
        return origin instanceof Constructor ? chain.thisObject : result;
    }

    private static final class HostChain implements XposedInterface.Chain {
        private final Executable origin;
        private final Object[] hookers;
        private final int index;
        private final List<Object> args;
        private Object thisObject;

        HostChain(Executable origin, Object thisObject, Object[] args, Object[] hookers, int index) {
            this.origin = origin;
            this.thisObject = thisObject;
            this.args = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
            this.hookers = hookers;
            this.index = index;
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args.toArray());
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            if (index < hookers.length) {
                HostChain next = new HostChain(origin, thisObject, newArgs, hookers, index + 1);
                try {
                    return ((XposedInterface.Hooker) hookers[index]).intercept(next);
                } finally {
                    if (thisObject == null) thisObject = next.thisObject;
                }
            }
            try {
                if (origin instanceof Constructor) {
                    Constructor<?> ctor = (Constructor<?>) origin;
                    ctor.setAccessible(true);
                    thisObject = ctor.newInstance(newArgs);
                    return null;
                }
                Method method = (Method) origin;
                method.setAccessible(true);
                return method.invoke(thisObject, newArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public List<Object> getArgs() {
            return args;
        }

        @Override
        public Object getArg(int index) {
            return args.get(index);
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }
    }
}
