package kd.bos.db.datasource;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * Pool settings from the config center, as properties text (Druid keys, e.g. maxActive=50):
 * "datasource.config" holds the defaults, "datasource.config.&lt;accountId&gt;" and
 * "datasource.config.&lt;accountId&gt;.&lt;routeKey&gt;" override them, the latter winning.
 * "datasource.type" names the pool type.
 */
class DataSourcePropertyManager {

    private static final Log log = LogFactory.getLog(DataSourcePropertyManager.class);

    private volatile Properties defaultProperty = new Properties();

    private volatile DataSourceType dataSourceType = DataSourceType.DRUID;

    DataSourcePropertyManager() {
        ConfigurationUtil.observeString(DataSourceFactory.datasource_config, "", value -> defaultProperty = parse(value));
        ConfigurationUtil.observeString(DataSourceFactory.datasource_type, DataSourceType.DRUID.name(), value -> {
            try {
                dataSourceType = DataSourceType.valueOf(value.trim().toUpperCase(Locale.ENGLISH));
            } catch (RuntimeException e) {
                log.warn("unknown " + DataSourceFactory.datasource_type + "=" + value + ", using " + DataSourceType.DRUID);
                dataSourceType = DataSourceType.DRUID;
            }
        });
    }

    Properties getDefaultProperty() {
        return defaultProperty;
    }

    DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    /**
     * @return a new Properties: the defaults overlaid with the account's and the route's settings
     */
    Properties getProperty(String accountId, String routeKey) {
        Properties props = new Properties();
        props.putAll(defaultProperty);
        String key = DataSourceFactory.datasource_config + '.' + accountId;
        props.putAll(parse(ConfigurationUtil.getString(key)));
        props.putAll(parse(ConfigurationUtil.getString(key + '.' + routeKey)));
        return props;
    }

    private static Properties parse(String text) {
        Properties props = new Properties();
        if (StringUtils.isNotEmpty(text)) {
            try {
                props.load(new StringReader(text));
            } catch (IOException e) {
                // a StringReader does not fail
                throw new IllegalStateException(e);
            }
        }
        return props;
    }
}
