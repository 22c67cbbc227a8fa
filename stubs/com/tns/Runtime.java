package com.tns;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for NativeScript's runtime (its JavaScript engine can't run here). The JavaScript
 * side of a class is what the host registers for it with {@link #register}; no engine runs.
 */
public class Runtime {
    /** A JavaScript method: called with the instance and the arguments, returns its answer. */
    public interface JSMethod {
        Object call(Object instance, Object[] args);
    }

    private static final Map<Class<?>, Map<String, JSMethod>> implementations = new HashMap<>();
    private static final Map<Object, Map<String, JSMethod>> instances = new HashMap<>();

    public static synchronized void register(Class<?> javaClass, Map<String, JSMethod> methods) {
        implementations.put(javaClass, methods);
    }

    public static synchronized void initInstance(Object instance) {
        Map<String, JSMethod> methods = implementations.get(instance.getClass());
        if (methods == null) {
            throw new IllegalStateException("No JavaScript implementation registered for " + instance.getClass().getName());
        }
        instances.put(instance, methods);
    }

    /**
     * returnType is ignored, and the registered method's answer is returned as is. NativeScript's
     * runtime instead converts the JavaScript result to that type.
     */
    public static Object callJSMethod(Object instance, String methodName, Class<?> returnType, Object[] args) {
        Map<String, JSMethod> methods;
        synchronized (Runtime.class) {
            methods = instances.get(instance);
        }
        if (methods == null) {
            throw new IllegalStateException("Instance not bound to JavaScript: " + instance);
        }
        JSMethod method = methods.get(methodName);
        if (method == null) {
            throw new IllegalStateException("No JavaScript method " + methodName + " for " + instance.getClass().getName());
        }
        return method.call(instance, args);
    }
}
