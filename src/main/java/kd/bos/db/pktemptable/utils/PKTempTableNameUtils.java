package kd.bos.db.pktemptable.utils;

import java.util.Locale;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.id.ID;

/**
 * Temp table names: a prefix per column kind and a base-36 global id, for example TMP_PKL_2K5X0Q1ZB3F4.
 * At most 21 characters, so "IX_" + name stays within 30.
 */
public final class PKTempTableNameUtils {

    private PKTempTableNameUtils() {
    }

    public static String randomName(PKTempTableType type) {
        String prefix;
        switch (type) {
            case LONG:
                prefix = "TMP_PKL_";
                break;
            case STRING:
                prefix = "TMP_PKS_";
                break;
            default:
                prefix = "TMP_PKB_";
                break;
        }
        return prefix + ID.longTo36Radix(ID.genLongId()).toUpperCase(Locale.ROOT);
    }
}
