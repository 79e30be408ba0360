package kd.bos.db;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.context.RequestContext;

/**
 * 线程请求上下文（租户、账套）的快照，可在一个线程取得后到另一个线程上安装。
 * 数据保存在平台的RequestContext中，并行执行的工作线程经由它取得相同的租户和账套。
 */
public final class RequestContextInfo {

    private static final ThreadLocal<String> thSetStack = new ThreadLocal<>();

    private final String tenantId;

    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * Null when the current thread has no request context.
     */
    public static RequestContextInfo get() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : new RequestContextInfo(rc.getTenantId(), rc.getAccountId());
    }

    /**
     * The stack of the last setupThreadRequestContext on this thread, or null.
     */
    public static String getRequestContextSetStack() {
        return thSetStack.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Installs this tenant and account on the current thread. Closing the result puts back what
     * the thread had before.
     */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        String previousStack = thSetStack.get();
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        RequestContext.set(rc);
        StringWriter sw = new StringWriter();
        sw.append(Thread.currentThread().getName()).append(": ").append(toString()).append('\n');
        new Exception("setupThreadRequestContext").printStackTrace(new PrintWriter(sw));
        thSetStack.set(sw.toString());
        return () -> {
            RequestContext.set(previous);
            if (previousStack == null) {
                thSetStack.remove();
            } else {
                thSetStack.set(previousStack);
            }
        };
    }

    @Override
    public String toString() {
        return "RequestContextInfo{tenantId=" + tenantId + ", accountId=" + accountId + "}";
    }
}
