// Stand-in for the host platform's request context (kd.bos): the user, org and trace id of the run.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * One static context serves every thread here, whereas the host keeps a context per request
     * thread.
     */
    private static RequestContext current = new RequestContext();

    private long userId = 1L;
    private long orgId = 100000L;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String accountId = "imc";
    private String tenantId = "imc";
    private String clientFullContextPath = "http://127.0.0.1/ierp/";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        current = ctx;
        return ctx;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
