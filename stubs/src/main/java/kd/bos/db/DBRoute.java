// Stand-in for the platform's kd.bos.db.DBRoute (names the database a statement goes to; one in-memory store here).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
