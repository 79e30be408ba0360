/*
 * Read/write modes plus a parser for the stored release string: slave_first gives read and
 * master_first gives write, ignoring case. Null, blank or any other value gives null, so auto
 * never comes from the config.
 */
package kd.bos.db.splittingread;

public enum SplittingReadWriteMode {
    read, write, auto;
    public final static String MASTER_FIRST = "master_first";
    public final static String SLAVE_FIRST = "slave_first";
    public static SplittingReadWriteMode fromConfig(String release) {
        if (release == null || release.trim().length() == 0) {
            return null;
        }
        if (SLAVE_FIRST.equalsIgnoreCase(release)) {
            return read;
        } else if (MASTER_FIRST.equalsIgnoreCase(release)) {
            return write;
        } else {
            return null;
        }
    }
}
