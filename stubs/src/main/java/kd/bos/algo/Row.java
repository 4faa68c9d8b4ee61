// Stand-in for the platform's algo Row: one row of a DataSet, read by column name or index.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);
}
