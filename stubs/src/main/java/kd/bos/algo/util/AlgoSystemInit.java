// Stand-in for the platform's algo engine start-up: the only engine state is the DataType constants.
package kd.bos.algo.util;

import java.util.Objects;

import kd.bos.algo.DataType;

public final class AlgoSystemInit {

    private AlgoSystemInit() {
    }

    /** Idempotent: the first call runs DataType's static initializer, later calls find it done. */
    public static void init() {
        Objects.requireNonNull(DataType.AnyType);
    }
}
