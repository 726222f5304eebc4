// Stand-in for the platform's RequestContext: the current user and organisation, from system properties
// (tcvat.userId, tcvat.userName, tcvat.orgId) with plain defaults.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static final RequestContext DEFAULT = new RequestContext();

    private String userId = System.getProperty("tcvat.userId", "1");
    private String userName = System.getProperty("tcvat.userName", "admin");
    private long orgId = Long.getLong("tcvat.orgId", 1L);
    private String requestId = "req-" + Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? DEFAULT : c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getRequestId() {
        return requestId;
    }
}
