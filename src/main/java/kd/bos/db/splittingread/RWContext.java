package kd.bos.db.splittingread;

import kd.sdk.annotation.SdkPublic;

/**
 * 读写语义上下文
 */
@SdkPublic
public interface RWContext extends AutoCloseable {
	
	/**
	 * 读写语义上下文结束
	 */
	@Override
	void close();
	
}
