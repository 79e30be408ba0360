// Stand-in for the platform's caller description: a class found on the stack and its depth.
package kd.bos.security;

public class KDCallerInfo {

    private final Class<?> callerClass;
    private final int callStackDepth;

    KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    public Class<?> getCallerClass() {
        return callerClass;
    }

    /**
     * Frames between the method that asked and the caller, as getCallerMethodName takes it.
     */
    public int getCallStackDepth() {
        return callStackDepth;
    }
}
