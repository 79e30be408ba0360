package kd.bos.db.blinking;

import java.util.Set;

import kd.bos.db.datasource.DBConfig;

/**
 * 判断只读库对指定的表是否已是最新数据，决定它能否承担读请求。
 */
public interface BlinkingAWait {

    /**
     * @param readOnlyConf 只读库配置
     * @param tables 要读的表，可为空集合
     */
    boolean isLastAt(DBConfig readOnlyConf, Set<String> tables);
}
