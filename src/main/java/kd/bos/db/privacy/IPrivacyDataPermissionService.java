package kd.bos.db.privacy;

/**
 * 隐私数据权限相关服务
 *
 */
public interface IPrivacyDataPermissionService {
	
	/**
	 * 得到脱敏策略(size半角)，并消耗权限控制的使用次数
	 * 若返回可读策略（不脱敏），请调用 {@linkplain #checkDecryptPermission(String, String, String, String)} 进行权限校验
	 * @param entityNumber
	 * @param fieldName
	 * @param operateType 使用操作标识，时间戳等
	 */
	String getDesensitizeStrategy(String entityNumber, String fieldName, String operateType);
	
	/**
	 * 得到脱敏策略(size半角)，并消耗权限控制的使用次数
	 * 
	 * @param entityNumber 对象标识，单据下传MainEntry
	 * @param fieldName 字段标识，身份证号
	 * @param operateType 使用操作标识，时间戳等
	 * @param dObj 数据对象，单据下传billData
	 */
	String getDesensitizeStrategy(String entityNumber, String fieldName, String operateType, Object dObj);
	
	/**
	 * 权限校验，消耗权限使用次数
	 * 请在得到可读策略时调用此方法进行权限校验
	 * @param entityNumber
	 * @param fieldName
	 * @param operateType 使用操作标识，时间戳等，与 {@link #getDesensitizeStrategy(String, String, String)} 一致
	 * @param uiTerminal 端标识
	 * @throws NoPermitException 无权限
	 */
	void checkDecryptPermission(String entityNumber, String fieldName, String operateType, String uiTerminal);
	
	/**
	 * 权限校验，消耗权限使用次数
	 * 请在得到可读策略时调用此方法进行权限校验
	 * 
	 * @param entityNumber 对象标识，单据下传MainEntry
	 * @param fieldName 字段标识，身份证号
	 * @param operateType 使用操作标识，时间戳等
	 * @param uiTerminal 端标识
	 * @param dObj 数据对象，单据下传billData
	 * @throws NoPermitException 无权限
	 */
	default void checkDecryptPermission(String entityNumber, String fieldName, String operateType, String uiTerminal, Object dObj) {
	}
	
	/**
	 * 获取默认策略
	 */
	String getDefaultStrategy();
	
	/**
	 * 权限生效标识
	 * @return true:开启
	 */
	default boolean isPrivacyEnable() {
		// Unless an implementation overrides this, privacy permission control is reported as
		// switched off.
		return false;
	}
	
	/**
	 * 查询时是否支持解密后模糊查询/检索
	 * @return true:支持解密后查询
	 */
	default boolean isSupportSearch() {
		// By default, fuzzy search on decrypted values is reported as unsupported.
		return false;
	}
	
	/**
	 * 清空权限控制缓存
	 */
	void clearCache();
}
