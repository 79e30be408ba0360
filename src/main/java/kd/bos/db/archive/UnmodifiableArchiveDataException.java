package kd.bos.db.archive;

import kd.bos.bundle.Resources;

/**
 * A write to archive data without a WriteArchiveContext for its route.
 */
public class UnmodifiableArchiveDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnmodifiableArchiveDataException(String routeKey, String archiveRouteKey) {
        super(Resources.get("bos-dbengine", "UnmodifiableArchiveDataException_0",
                "路由%s在归档路由%s下的归档数据不可修改。", routeKey, archiveRouteKey));
    }
}
