// Stand-in for the platform's operation context: a per-thread operation id, created for the platform itself when missing.
package kd.bos.context;

import kd.bos.id.ID;

public final class OperationContextCreator {

    private static final ThreadLocal<String> operationId = new ThreadLocal<>();

    private OperationContextCreator() {
    }

    public static String getOrCreateForBos() {
        String id = operationId.get();
        if (id == null) {
            id = "bos-" + ID.genStringId();
            operationId.set(id);
        }
        return id;
    }
}
