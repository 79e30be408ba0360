// Stand-in for the platform's permission guard: with security on, refuses a customer class calling a guarded method.
package kd.bos.security;

public final class PermissionManager {

    private PermissionManager() {
    }

    /**
     * The guarded method is the one calling check; the first frame past that method's own class must
     * not be a customer class.
     */
    public static void check() {
        if (!KDReflection.isEnableSecurity()) {
            return;
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int guarded = KDReflection.askingFrame(stack, PermissionManager.class.getName());
        String guardedClass = stack[guarded].getClassName();
        for (int i = guarded + 1; i < stack.length; i++) {
            String name = stack[i].getClassName();
            if (!name.equals(guardedClass)) {
                if (KDReflection.isCustomerClassName(name)) {
                    throw KDReflection.securityException("Access denied: " + name + "#" + stack[i].getMethodName()
                            + " may not call " + guardedClass + "#" + stack[guarded].getMethodName());
                }
                return;
            }
        }
    }
}
