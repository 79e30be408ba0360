// Stand-in for the platform's resource bundle lookup: no bundle is shipped, so the text is the default text.
package kd.bos.bundle;

public final class Resources {

    private Resources() {
    }

    /**
     * Formats the default text (String.format) only when args are given.
     */
    public static String get(String project, String key, String defaultText, Object... args) {
        return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
    }

    public static String getString(String project, String key, String defaultText) {
        return defaultText;
    }
}
