/*
 * Decides whether an operation on a scene and key prefers the master or a read-only replica, and
 * reports how that choice was reached. getMode returns master_first when either the global or the
 * account switch is off. Otherwise it takes the first non-null answer from the table config
 * service, then the scene config service, then the whitelist. getCheckSlaveDBResult gathers the
 * same inputs, plus the replica list and availability for a route, without stopping early.
 */
package kd.bos.db.splittingread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;

public class RWManagerStandardImpl implements RWManager {
	private final RWConfigService configService;
	private final RWScenesConfigService scenesConfigService;
	/**
	 * This is the shared instance behind RWManager.getInstance; the two-argument constructor lets
	 * callers supply their own config services.
	 */
	private static final RWManagerStandardImpl instance = new RWManagerStandardImpl();

	public static RWManagerStandardImpl getInstance() {
		return instance;
	}

	public RWManagerStandardImpl() {
		this.configService = new RWConfigService();
		this.scenesConfigService = new RWScenesConfigService();
	}

	public RWManagerStandardImpl(RWConfigService configService, RWScenesConfigService scenesConfigService) {
		this.configService = configService;
		this.scenesConfigService = scenesConfigService;
	}

	private boolean isGlobalConfigEnable() {

		boolean enable = SplittingReadConfig.isGlobalEnable();
		if (!enable) {
			RWLogger.info("global config disable, please check parameter: [db.splittingread.enable].");
		}
		return enable;
	}

	private boolean isAccountConfigEnable() {

		boolean enable = SplittingReadConfig.isAccountEnable();
		if (!enable) {
			RWLogger.info("account config disable, please check current datacenter config.");
		}
		return enable;
	}

	@Override
	public String getMode(RWScenes scenes, String key) {

		// 前置判断：如果全局开关关闭，所有都为主库
		if (!isGlobalConfigEnable())
			return "master_first";

		// 前置判断2：如果当前账套配置未启用，所有都主库
		if (!isAccountConfigEnable())
			return "master_first";

		String mode = configService.getModel(scenes, key);
		if (mode != null)
			return mode;

		mode = scenesConfigService.getModel(scenes, key);
		if (mode != null)
			return mode;

		mode = getFromWhiteList(scenes, key);

		// The result is never null at this point, because the whitelist always gives a mode.
		return mode;
	}

	/**
	 * 从白名单获取读写模式，列表和报表按场景判断，其余按关键字判断
	 */
	private String getFromWhiteList(RWScenes scenes, String key) {

		// The result stays master_first unless the whitelist enables splitting. billlist and
		// report are looked up by scene name, so a report with any key checks report; custom is
		// looked up by the key itself.
		String mode = "master_first";
		switch (scenes) {

		case billlist:
		case report:

			if (SplittingReadConfig.isEnableReadWrite(scenes.name())) {
				mode = "slave_first";
			}

			break;
		default:

			if (SplittingReadConfig.isEnableReadWrite(key)) {
				mode = "slave_first";
			}

			break;
		}

		return mode;
	}

	/**
	 * Reports the resolved mode in slaveFirst and each source separately, reading them even when
	 * the switches are off. A source's flag is set only when it parses to a mode, otherwise it
	 * keeps its default.
	 */
	@Override
	public SlaveDBCheckResult getCheckSlaveDBResult(RWScenes scenes, String key, String routeKey) {
		SlaveDBCheckResult result = new SlaveDBCheckResult();
		
		/* 从库配置可用情况 */
		result.setGlobalEnable(isGlobalConfigEnable());
		result.setCurrentAccountEnable(isAccountConfigEnable());

		// These two read replica data for routeKey under the current request's tenant and account;
		// key plays no part in them.
		getSlaveDBList(result, routeKey);
		getSlaveDBAvailable(result, routeKey);
		// This calls getMode again, so the switch-off messages can be logged a second time.
		result.setSlaveFirst(SplittingReadWriteMode.fromConfig(getMode(scenes, key)) == SplittingReadWriteMode.read);

		/* 从库涉及读是否生效情况 */
		String modeString = configService.getModel(scenes, key);
		SplittingReadWriteMode mode = SplittingReadWriteMode.fromConfig(modeString);
		if (mode != null) {
			result.setConfigInSlaveFirst(mode == SplittingReadWriteMode.read);
		}

		modeString = scenesConfigService.getModel(scenes, key);
		mode = SplittingReadWriteMode.fromConfig(modeString);
		if (mode != null) {
			result.setScenesSlaveFirst(mode == SplittingReadWriteMode.read);
		}

		modeString = getFromWhiteList(scenes, key);
		mode = SplittingReadWriteMode.fromConfig(modeString);
		if (mode != null) {
			result.setWhiteListHasSlaveFirst(mode == SplittingReadWriteMode.read);
		}

		return result;
	}

	private void getSlaveDBList(SlaveDBCheckResult checkResult, String routeKey) {
		RequestContextInfo rc = RequestContextInfo.get();
		// Only read-only configs become entries, each holding host, port and load factor; when no
		// configs are found, the list is empty.
		List<DBConfig> dbConfigList = DBConfig.loadFromDataCenter(rc.getTenantId(), routeKey, rc.getAccountId(), true);
		if (dbConfigList == null || dbConfigList.isEmpty()) {
			checkResult.setSlaveInfoList(Collections.emptyList());
		} else {

			List<SlaveDBCheckResult.DatabaseInfo> databaseInfoList = new ArrayList<>(dbConfigList.size());
			for (DBConfig config : dbConfigList) {
				// 只获取只读库
				if (config.isReadOnly()) {
					SlaveDBCheckResult.DatabaseInfo info = new SlaveDBCheckResult.DatabaseInfo();
					info.setHost(config.getIp());
					info.setPort(config.getPort());
					info.setLoadFactor(config.getLoadFactor());
					databaseInfoList.add(info);
				}
			}
			checkResult.setSlaveInfoList(databaseInfoList);
		}
	}

	private void getSlaveDBAvailable(SlaveDBCheckResult result, String routeKey) {
		RequestContextInfo rc = RequestContextInfo.get();
		boolean available = DataSourceFactory.isReadOnlyDBAvailable(rc.getTenantId(), routeKey, rc.getAccountId());
		result.setSlaveDBAvailable(available);
	}

	@Override
	public void invalidConfigCache() {
		configService.invalidCache();
	}

	@Override
	public void invalidScenesCache() {
		scenesConfigService.invalidCache();
	}

}
