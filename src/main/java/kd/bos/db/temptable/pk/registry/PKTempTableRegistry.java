package kd.bos.db.temptable.pk.registry;

import java.util.List;

import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.db.PKTempTableDBRegistry;

/**
 * @apiNote PK临时表的注册和移除
 */
public interface PKTempTableRegistry {

    /**
     * 注册方式
     */
    enum RegistryType {
        /**
         * 目前只有db方式
         */
        db
    }

    /**
     * 获取注册对象
     */
    static PKTempTableRegistry get() {
        // 目前只有db方式
        return PKTempTableDBRegistry.getInstance();
    }

    /**
     * 获取表名后缀
     */
    String getTableNameSuffix();

    /**
     * 注册临时表对象
     */
    void regist(PKTempTablePooledObject pooledObject);

    /**
     * 移除对应的临时表对象
     */
    void unRegist(PKTempTablePooledObject pooledObject);

    /**
     * 获取注册实例
     */
    List<String> getRegistInstances() throws Exception;

    /**
     * 获取注册过的临时表
     */
    List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId);

    /**
     * 移除注册的实例
     */
    void unRegistInstance(String instanceId);

    /**
     * 心跳包，定时发送一次
     */
    void heartbeat();

}
