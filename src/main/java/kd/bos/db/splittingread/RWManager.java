/*
 * Resolves and diagnoses read/write modes and clears their caches; getInstance returns the shared
 * standard implementation.
 */
package kd.bos.db.splittingread;

public interface RWManager {

	String getMode(RWScenes scenes, String key);

	SlaveDBCheckResult getCheckSlaveDBResult(RWScenes scenes, String key, String routeKey);

	void invalidConfigCache();

	void invalidScenesCache();

	public static RWManager getInstance() {
		return RWManagerStandardImpl.getInstance();
	}

}
