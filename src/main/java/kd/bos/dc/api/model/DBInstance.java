/*
 * Holds one database instance's connection settings as plain mutable fields. copy clones them into
 * an instance with its own Properties. The properties field starts non-null and
 * setDefaultProperties keeps it that way, so callers can add entries to it without checking.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.Properties;

/**
 * One database instance of an account, as the management center describes it. Equality is
 * identity.
 */
public class DBInstance implements Serializable {

    /**
     * A declared serialVersionUID replaces the one Java would compute from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String routeKey;

    /**
     * Database name.
     */
    private String DBInsatnce;

    /**
     * Schema (mode) inside the database.
     */
    private String dbSchema;

    private String dbip;

    private String dbport;

    private String dbuser;

    /**
     * Plain text, already decoded.
     */
    private String dbpassword;

    /**
     * Type code, e.g. "1" PostgreSQL, "2" MySQL.
     */
    private String dbtype;

    /**
     * "1" read-only, "0" read-write.
     */
    private String readOnly;

    /**
     * Used as 1 for instances whose factor is never set.
     */
    private int loadFactor = 1;

    private boolean cluster;

    private String clusterDbUrl;

    /**
     * Starts empty, never null.
     */
    private Properties defaultProperties = new Properties();

    /**
     * A copy whose route key, read-only flag, load factor and properties can change on their own.
     */
    public DBInstance copy() {
        DBInstance c = new DBInstance();
        c.routeKey = routeKey;
        c.DBInsatnce = DBInsatnce;
        c.dbSchema = dbSchema;
        c.dbip = dbip;
        c.dbport = dbport;
        c.dbuser = dbuser;
        // Strings are immutable, so sharing these values with the original is enough for
        // independence.
        c.dbpassword = dbpassword;
        c.dbtype = dbtype;
        // The raw string is copied, not the result of isReadOnly.
        c.readOnly = readOnly;
        c.loadFactor = loadFactor;
        c.cluster = cluster;
        c.clusterDbUrl = clusterDbUrl;
        // Only the table's own entries are copied: fallback defaults of a Properties built with a
        // defaults object are not carried over.
        c.defaultProperties.putAll(defaultProperties);
        return c;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getDBInsatnce() {
        return DBInsatnce;
    }

    public void setDBInsatnce(String dBInsatnce) {
        this.DBInsatnce = dBInsatnce;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public String getDbip() {
        return dbip;
    }

    public void setDbip(String dbip) {
        this.dbip = dbip;
    }

    public String getDbport() {
        return dbport;
    }

    public void setDbport(String dbport) {
        this.dbport = dbport;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * True for "1" or "true" (any case).
     */
    public boolean isReadOnly() {
        // "1", "true" and "TRUE" give true; null, "0", "yes" and "1 " give false.
        return "1".equals(readOnly) || "true".equalsIgnoreCase(readOnly);
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    public void setLoadFactor(int loadFactor) {
        this.loadFactor = loadFactor;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public void setClusterDbUrl(String clusterDbUrl) {
        this.clusterDbUrl = clusterDbUrl;
    }

    /**
     * Never null.
     */
    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public void setDefaultProperties(Properties defaultProperties) {
        // A non-null argument is stored as given, so the caller's later changes to it show here.
        this.defaultProperties = defaultProperties == null ? new Properties() : defaultProperties;
    }

    @Override
    public String toString() {
        // Leaves out dbpassword and defaultProperties.
        return "DBInstance [routeKey=" + routeKey + ", dbtype=" + dbtype + ", dbip=" + dbip + ", dbport=" + dbport
                + ", DBInsatnce=" + DBInsatnce + ", dbSchema=" + dbSchema + ", dbuser=" + dbuser + ", readOnly="
                + readOnly + ", loadFactor=" + loadFactor + ", cluster=" + cluster + ", clusterDbUrl=" + clusterDbUrl + "]";
    }
}
