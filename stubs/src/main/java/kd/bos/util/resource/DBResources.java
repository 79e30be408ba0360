// Stand-in for the platform's resource bundle lookup: no bundle is shipped, so the text is the default text.
package kd.bos.util.resource;

import kd.bos.bundle.Resources;

public final class DBResources {

    private DBResources() {
    }

    public static String getString(String defaultText, String key, String project, Object... args) {
        return Resources.get(project, key, defaultText, args);
    }
}
