// Stand-in for the sharding engine's date helper: one SimpleDateFormat per thread and pattern.
package kd.bos.xdb.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public final class DateUtil {

    private static final ThreadLocal<Map<String, DateFormat>> formats = ThreadLocal.withInitial(HashMap::new);

    private DateUtil() {
    }

    public static DateFormat getDateFormat(String pattern) {
        return formats.get().computeIfAbsent(pattern, SimpleDateFormat::new);
    }
}
