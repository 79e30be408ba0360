// Stand-in for the platform's trace switches: system properties trace.<type>.enable and trace.<type>.tag.<tag>.enable, default off.
package kd.bos.trace;

import kd.bos.util.ConfigurationUtil;

public final class TraceConfig {

    private TraceConfig() {
    }

    public static boolean isTypeEnable(String type) {
        return ConfigurationUtil.getBoolean("trace." + type + ".enable", false);
    }

    public static boolean isTagEnable(String type, String tag) {
        return ConfigurationUtil.getBoolean("trace." + type + ".tag." + tag + ".enable", false);
    }
}
