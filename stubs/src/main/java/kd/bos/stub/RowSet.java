// Part of the platform stand-in: a DataSet over rows held in memory.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowSet implements DataSet {
    private final List<String> names;
    private final List<Object[]> rows;
    private int pos;

    public RowSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    /** A DataSet over query result rows. */
    public static RowSet of(kd.bos.dataentity.entity.DynamicObjectCollection result, String fields) {
        List<String> names = new ArrayList<>();
        for (String[] s : Query.parseFields(fields)) {
            names.add(s[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject r : result) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.get(names.get(i));
            }
            rows.add(values);
        }
        return new RowSet(names, rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(names);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new ArrayRow(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(fields);
    }

    /** Groups rows by key fields, with sums and counts. */
    private class Group implements GroupbyDataSet {
        private final String[] keys;
        /**
         * Nothing in the code shown ever adds an entry to aggs, so finish returns one row for each
         * distinct key with only the key columns. The platform's GroupbyDataSet can add sum and
         * count columns, as in groupBy(...).sum("amount").finish().
         */
        private final List<String[]> aggs = new ArrayList<>();

        Group(String[] keys) {
            this.keys = keys == null ? new String[0] : keys;
        }

        @Override
        public DataSet finish() {
            RowMeta meta = getRowMeta();
            List<String> outNames = new ArrayList<>();
            for (String k : keys) {
                outNames.add(k);
            }
            for (String[] a : aggs) {
                outNames.add(a[1]);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : rows.subList(pos, rows.size())) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(Values.comparable(r[meta.getFieldIndex(k)]));
                }
                Object[] out = groups.get(key);
                if (out == null) {
                    out = new Object[outNames.size()];
                    for (int i = 0; i < keys.length; i++) {
                        out[i] = r[meta.getFieldIndex(keys[i])];
                    }
                    for (int i = 0; i < aggs.size(); i++) {
                        out[keys.length + i] = "count".equals(aggs.get(i)[0]) ? (Object) 0 : BigDecimal.ZERO;
                    }
                    groups.put(key, out);
                }
                for (int i = 0; i < aggs.size(); i++) {
                    String[] a = aggs.get(i);
                    if ("count".equals(a[0])) {
                        out[keys.length + i] = (Integer) out[keys.length + i] + 1;
                    } else {
                        BigDecimal v = Values.toBigDecimal(r[meta.getFieldIndex(a[1])]);
                        out[keys.length + i] = ((BigDecimal) out[keys.length + i]).add(v == null ? BigDecimal.ZERO : v);
                    }
                }
            }
            pos = rows.size();
            return new RowSet(outNames, new ArrayList<>(groups.values()));
        }
    }

    /** One row of values. */
    private class ArrayRow implements Row {
        private final Object[] values;

        ArrayRow(Object[] values) {
            this.values = values;
        }

        private int index(String field) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(field)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("DataSet 中没有字段 " + field);
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public String getString(String field) {
            return Values.toText(get(field));
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }
    }
}
