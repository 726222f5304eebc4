// Stand-in for the platform's ResultSetHandler: turns a JDBC ResultSet into the caller's result.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
