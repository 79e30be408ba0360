// Stand-in for the platform's JSON helpers: hands on to Jackson.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

public final class JSONUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    /**
     * With ignoreUnknown, properties the target type does not have are skipped instead of failing.
     */
    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        ObjectReader reader = mapper.readerFor(type);
        if (ignoreUnknown) {
            reader = reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        }
        return reader.readValue(json);
    }

    /**
     * A container type with its element types, e.g. (ArrayList.class, HashMap.class) or
     * (Map.class, String.class, String.class).
     */
    public static Object cast(String json, Class<?> container, Class<?>... elementTypes) throws IOException {
        return mapper.readValue(json, mapper.getTypeFactory().constructParametricType(container, elementTypes));
    }

    public static String toString(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }
}
