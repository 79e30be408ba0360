// Stand-in for the platform's caller checks: stack walking; security is on when system property bos.security.enable is true.
package kd.bos.security;

import java.util.HashSet;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;

public final class KDReflection {

    static final String SECURITY_ENABLE = "bos.security.enable";

    private KDReflection() {
    }

    public static boolean isEnableSecurity() {
        return ConfigurationUtil.getBoolean(SECURITY_ENABLE, false);
    }

    /**
     * Past the method that asks, skips the frames of the given classes and returns the first other
     * class; a null class when the stack ends first.
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>... skip) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int asking = askingFrame(stack, KDReflection.class.getName());
        Set<String> skipped = new HashSet<>();
        for (Class<?> c : skip) {
            skipped.add(c.getName());
        }
        for (int i = asking + 1; i < stack.length; i++) {
            if (!skipped.contains(stack[i].getClassName())) {
                return new KDCallerInfo(load(stack[i].getClassName()), i - asking);
            }
        }
        return new KDCallerInfo(null, stack.length - asking);
    }

    public static String getCallerMethodName(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = askingFrame(stack, KDReflection.class.getName()) + depth;
        return i < stack.length ? stack[i].getMethodName() : null;
    }

    /**
     * A class outside the platform (kd.bos, kd.sdk) and the JDK (java).
     */
    public static boolean isCustomerClass(Class<?> c) {
        return c != null && isCustomerClassName(c.getName());
    }

    public static RuntimeException securityException(String msg) {
        return new SecurityException(msg);
    }

    static boolean isCustomerClassName(String name) {
        return !(name.startsWith("kd.bos.") || name.startsWith("kd.sdk.") || name.startsWith("java."));
    }

    /**
     * Index of the first frame not of the given class: the method that called into it.
     */
    static int askingFrame(StackTraceElement[] stack, String ownClass) {
        int i = 0;
        while (i < stack.length - 1 && stack[i].getClassName().equals(ownClass)) {
            i++;
        }
        return i;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, KDReflection.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                return cl == null ? null : Class.forName(name, false, cl);
            } catch (ClassNotFoundException | LinkageError e2) {
                return null;
            }
        }
    }
}
