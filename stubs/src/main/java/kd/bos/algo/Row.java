package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in for the platform's algo Row: one row of a DataSet, read by column name or index. */
public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
