/*
 * Holds the three settings that decide how SqlBuilder handles large IN lists. Each starts at its
 * default and is kept current by the configuration observers registered when the class loads.
 */
package kd.bos.db;

import kd.bos.util.ConfigurationUtil;

/**
 * SqlBuilder中大IN列表的配置：达到阈值的IN参数改用临时表（或表变量）存放。可动态修改。
 */
final class HugeInConfig4DB {

    /** 是否开启IN转临时表 */
    private static boolean enableOpt = true;

    /** IN参数的最大个数，超过则报错 */
    private static int inMaxSize = 1000000;

    /** IN参数个数达到此值时转临时表；1000也是Oracle单个IN列表的上限 */
    private static int toTempSize = 1000;

    static {
        // Each observer gets the current value as its default and writes any change straight into
        // the static field.
        ConfigurationUtil.observeBoolean("db.hugein.enable", enableOpt, v -> enableOpt = v);
        ConfigurationUtil.observeInteger("db.hugein.maxsize", inMaxSize, v -> inMaxSize = v);
        ConfigurationUtil.observeInteger("db.hugein.totemp.size", toTempSize, v -> toTempSize = v);
    }

    private HugeInConfig4DB() {
    }

    static boolean isEnableOpt() {
        return enableOpt;
    }

    static int inMaxSize() {
        return inMaxSize;
    }

    /**
     * The test is >=, so with the default of 1000 a list of exactly 1000 goes to a temp table and
     * one of 999 does not.
     */
    static boolean isToTemp(int paramCount) {
        return paramCount >= toTempSize;
    }
}
