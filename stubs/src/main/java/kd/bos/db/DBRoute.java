// Stand-in for the platform's kd.bos.db.DBRoute (names the database a statement goes to; one in-memory store here).
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
