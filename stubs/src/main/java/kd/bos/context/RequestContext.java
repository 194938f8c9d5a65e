// Stand-in for the platform's kd.bos.context.RequestContext (the current user and org of the request; here a fixed demo user and org).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long userId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Stand-in only: sets the demo user that every later get() reports (nothing reads the org). */
    public static void setDemo(long userId, long orgId) {
        CURRENT.userId = userId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }
}
