// Stand-in for the platform's request context: the tenant and account of the current thread.
package kd.bos.context;

/**
 * One context per thread. A worker thread takes over a caller's context by set(ctx) (or
 * RequestContextThreadBinder.bind(ctx)) with the object the caller's get() returned; set(null)
 * clears it.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String tenantId;

    private String accountId;

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            current.remove();
        } else {
            current.set(rc);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
