// Stand-in for the config client's string helpers: hands on to commons-lang3.
package kd.bos.config.client.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }
}
