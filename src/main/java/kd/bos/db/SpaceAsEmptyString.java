/*
 * Keeps the db.spaceAsEmptyString flag aligned between the system property and XDBConfig,
 * defaulting to true when the property is unset.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;

public class SpaceAsEmptyString {
	
	private static final AtomicBoolean SETUPPED = new AtomicBoolean();

	private static final String DB_SPACE_AS_EMPTY = "db.spaceAsEmptyString";
	
	public static void setSpaceAsEmptyString(boolean spaceAsEmpty) {
		System.setProperty(DB_SPACE_AS_EMPTY, Boolean.toString(spaceAsEmpty));
		XDBConfig.get().setSpaceAsEmptyString(spaceAsEmpty);
	}
	
	public static void setupSpaceAsEmptyStringByConfig() {
		// Only the first call applies the flag and registers the listener; later calls do nothing.
		if(SETUPPED.compareAndSet(false, true)) {
			setSpaceAsEmptyString(Boolean.parseBoolean(System.getProperty(DB_SPACE_AS_EMPTY, "true")));
			ConfigurationUtil.observeChange(DB_SPACE_AS_EMPTY, new ConfigurationChangeListener() {
				
				public void onChange(Object key, Object newValue) {
					// Ignores newValue and rereads the system property instead.
					setSpaceAsEmptyString(Boolean.parseBoolean(System.getProperty(DB_SPACE_AS_EMPTY, "true")));
				}
			});
		}
	}
	
}
