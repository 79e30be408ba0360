/*
 * Base for database metadata readers: it parses numeric catalog text leniently and marks SQL with
 * a dialect prefix.
 */
package kd.bos.db.meta;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractMeta implements IMeta {

    protected static final Log log = LogFactory.getLog("DB");

    /**
     * 将数值字符串转为 int，为 null 或解析失败时返回 0
     */
    protected int parseIntNullAsZero(String s){
        try {
            // Parsing goes through Double, so "10.0" gives 10 and "7.9" truncates to 7; bad text
            // is logged and gives 0.
            return s==null?0:Double.valueOf(s).intValue();
        } catch (Throwable e) {
            log.error("kd.bos.db.meta.AbstractMeta parseIntNullAsZero,param:"+s,e);
            return 0;
        }
    }

    protected long parseLongNullAsZero(String s){
        try {
            // Works like the int version but keeps the long range; for example "4000" gives 4000L.
            return s==null?0:Double.valueOf(s).longValue();
        } catch (Throwable e) {
            log.error("kd.bos.db.meta.AbstractMeta parseLongNullAsZero,param:"+s,e);
            return 0;
        }
    }

    protected String dialect(String sql){
        return "/*dialect*/"+sql;
    }
}
