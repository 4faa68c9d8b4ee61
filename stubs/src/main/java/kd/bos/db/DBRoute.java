// Stand-in for the platform's DBRoute: which database a statement goes to; here all go to the one H2
// database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute permission = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
