/*
 * Serializable holder for the result of checking whether reads may go to a slave database. It
 * records the global and per-account switches, the configured slave list with host, port and load
 * factor, whether any slave is available, and the separate sources of a slave-first preference. It
 * has no logic of its own; each field is written and read through its accessor pair.
 */
package kd.bos.db.splittingread;

import java.io.Serializable;
import java.util.List;

public class SlaveDBCheckResult implements Serializable {
    //主库优先/备库优先
    private boolean slaveFirst = true;

    //全局开关：db.splittingread.enable
    private boolean globalEnable;

    //当前账套开关
    private boolean currentAccountEnable;

    // 备库配置
    private List<DatabaseInfo> slaveInfoList;

    // 是否有备库可用
    private boolean slaveDBAvailable;

    // 备库配置是否备库优先
    private Boolean configInSlaveFirst;

    // t_rw_split_scenes表配置
    private Boolean scenesSlaveFirst;

    // 读写分离白名单是否备库优先
    private Boolean whiteListHasSlaveFirst;

    /**
     * Defaults to true until setSlaveFirst is called, while the other primitive flags default to
     * false.
     */
    public boolean isSlaveFirst() {
        return slaveFirst;
    }

    public void setSlaveFirst(boolean slaveFirst) {
        this.slaveFirst = slaveFirst;
    }

    public boolean isGlobalEnable() {
        return globalEnable;
    }

    public void setGlobalEnable(boolean globalEnable) {
        this.globalEnable = globalEnable;
    }

    public boolean isCurrentAccountEnable() {
        return currentAccountEnable;
    }

    public void setCurrentAccountEnable(boolean currentAccountEnable) {
        this.currentAccountEnable = currentAccountEnable;
    }

    public List<DatabaseInfo> getSlaveInfoList() {
        return slaveInfoList;
    }

    public void setSlaveInfoList(List<DatabaseInfo> slaveInfoList) {
        this.slaveInfoList = slaveInfoList;
    }

    public boolean isSlaveDBAvailable() {
        return slaveDBAvailable;
    }

    public void setSlaveDBAvailable(boolean slaveDBAvailable) {
        this.slaveDBAvailable = slaveDBAvailable;
    }

    /**
     * This field and the two that follow are Boolean wrappers, so they stay null until set. That
     * gives them a third state that the primitive flags above do not have.
     */
    public Boolean getConfigInSlaveFirst() {
        return configInSlaveFirst;
    }

    public void setConfigInSlaveFirst(Boolean configInSlaveFirst) {
        this.configInSlaveFirst = configInSlaveFirst;
    }

    public Boolean getScenesSlaveFirst() {
        return scenesSlaveFirst;
    }

    public void setScenesSlaveFirst(Boolean scenesSlaveFirst) {
        this.scenesSlaveFirst = scenesSlaveFirst;
    }

    public Boolean getWhiteListHasSlaveFirst() {
        return whiteListHasSlaveFirst;
    }

    public void setWhiteListHasSlaveFirst(Boolean whiteListHasSlaveFirst) {
        this.whiteListHasSlaveFirst = whiteListHasSlaveFirst;
    }

    /**
     * One configured slave database entry. It is serializable as well so that it can travel inside
     * the outer result.
     */
    public static class DatabaseInfo implements Serializable {
        private String host;
        private int port;
        /**
         * No range is enforced; the value is zero until it is set.
         */
        private int loadFactor;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getLoadFactor() {
            return loadFactor;
        }

        public void setLoadFactor(int loadFactor) {
            this.loadFactor = loadFactor;
        }
    }
}
