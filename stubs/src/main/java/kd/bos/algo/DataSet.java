// Stand-in for the platform's DataSet: rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
