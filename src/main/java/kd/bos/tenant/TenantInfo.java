package kd.bos.tenant;

/**
 * A tenant of the current environment. The id is the tenant number used in the config keys and
 * in Account.getTenantId().
 */
public class TenantInfo {

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "TenantInfo [id=" + id + "]";
    }
}
