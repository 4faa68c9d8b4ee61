package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the platform's ResultSetHandler: reads the result set of a query. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
