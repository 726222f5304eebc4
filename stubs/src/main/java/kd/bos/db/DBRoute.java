// Stand-in for the platform's DBRoute: names a database route; every route leads to the one H2 database here.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
