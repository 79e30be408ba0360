// Stand-in for the platform's configuration center client: values are JVM system properties.
package kd.bos.config.client;

import kd.bos.util.ConfigurationUtil;

public final class ConfigurationFactory {

    private static final Configuration global = new Configuration();

    private ConfigurationFactory() {
    }

    public static Configuration getGlobalConfiguration() {
        return global;
    }

    public static final class Configuration {

        private Configuration() {
        }

        public String getProperty(String key) {
            return ConfigurationUtil.getString(key);
        }
    }
}
