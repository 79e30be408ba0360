package kd.bos.db.splittingread;

/**
 * billlist and report are whitelisted by scene name. custom, which create(key) uses, is
 * whitelisted by the key itself.
 */
public enum RWScenes {
	billlist, // 单据列表查询
	report, // 报表
	custom // 自定义 
}
