// Stand-in for the host platform: names the database route; the stand-in has one in-memory H2 database.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
