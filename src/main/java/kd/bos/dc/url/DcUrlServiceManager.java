package kd.bos.dc.url;

import kd.bos.util.ConfigurationUtil;

/**
 * The default domain url service: the value of config key {@value #DOMAIN_URL_KEY}.
 */
public final class DcUrlServiceManager {

    public static final String DOMAIN_URL_KEY = "dc.domain.url";

    private static final UrlServiceInterface DEFAULT = tenantId -> ConfigurationUtil.getString(DOMAIN_URL_KEY);

    private DcUrlServiceManager() {
    }

    public static UrlServiceInterface getDefaultService() {
        return DEFAULT;
    }
}
