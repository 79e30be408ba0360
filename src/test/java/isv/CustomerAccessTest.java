package isv;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.util.ConfigurationUtil;

/** A customer's class, outside the platform's packages: with security on, guarded methods refuse it. */
class CustomerAccessTest {

    @Test
    void destroyingADataSourceGroupIsRefused() {
        ConfigurationUtil.setProperty("bos.security.enable", "true");
        try {
            assertThrows(SecurityException.class, () -> DataSourceFactory.destoryDataSource("t1", "sys", "a1"));
        } finally {
            ConfigurationUtil.setProperty("bos.security.enable", null);
        }
    }
}
