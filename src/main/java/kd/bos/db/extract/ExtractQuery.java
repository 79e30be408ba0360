package kd.bos.db.extract;

/**
 * 从一个逻辑查询拆出的一条可执行查询（路由、方言SQL、参数）。
 */
public interface ExtractQuery {
}
