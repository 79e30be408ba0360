// Stand-in for the platform's id generator: time-ordered positive 64-bit ids (milliseconds, node, sequence).
package kd.bos.id;

import java.util.Date;

import kd.bos.instance.Instance;

/**
 * Layout: 41 bits of milliseconds since EPOCH, 10 node bits from the instance id, 12 sequence bits.
 * When a millisecond's sequence runs out the generator waits for the next millisecond.
 */
public final class ID {

    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z

    private static final int NODE_BITS = 10;

    private static final int SEQUENCE_BITS = 12;

    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static final long NODE = Math.floorMod(Instance.getInstanceId().hashCode(), 1 << NODE_BITS);

    private static long lastMillis = -1L;

    private static long sequence;

    private ID() {
    }

    public static synchronized long genLongId() {
        long now = Math.max(System.currentTimeMillis(), lastMillis);
        if (now == lastMillis) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                while ((now = System.currentTimeMillis()) <= lastMillis) {
                    Thread.yield();
                }
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        return ((now - EPOCH) << (NODE_BITS + SEQUENCE_BITS)) | (NODE << SEQUENCE_BITS) | sequence;
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }

    public static String longTo36Radix(long value) {
        return Long.toUnsignedString(value, 36);
    }

    public static Date getCreateTime(long id) {
        return new Date((id >>> (NODE_BITS + SEQUENCE_BITS)) + EPOCH);
    }

    public static Date getCreateTime(String id) {
        return getCreateTime(Long.parseLong(id));
    }
}
