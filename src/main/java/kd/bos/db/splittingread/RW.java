package kd.bos.db.splittingread;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 读写分离上下文创建接口 <br>
 * 参考： ThreadReadWriteContext.createWrite() ThreadReadWriteContext.createRead()
 * 
 * 用法：<br>
 * <code>
 *  try(RWContext context=  rw.create(...)){
 * 	     //操作数据库代码
 * }
 * </code>
 */
@SdkPublic
public interface RW {

	/**
	 * 根据配置决定当前操作的读写方式，该配置根据参数能动态配置到每个实体或每张表
	 * 
	 * 
	 * @param key
	 *            关键字，主要指实体编码（formId）或表名（比如对应的数据库物理表名）
	 */
	RWContext create(String key);
	
	
	/**
	 * 当前是否已经在读写分离环境中
	 */
	boolean hasExist();
	

	/**
	 * 强制写优先
	 * 
	 */
	RWContext createWriteFirst();

	/**
	 * 根据配置决定当前操作的读写方式，该配置根据参数能动态配置到每个实体或每张表
	 * 
	 * 
	 * @param scenes
	 *            枚举，主要处于前缀的维度分类配置
	 * @param key
	 *            关键字，主要指实体编码（formId）或表名（比如对应的数据库物理表名）
	 */
	@SdkInternal
	RWContext create(RWScenes scenes, String key);
	
	
}
