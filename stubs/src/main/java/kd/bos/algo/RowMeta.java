// Stand-in for the platform's RowMeta: the columns of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(List<String> names) {
        fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet 中没有字段 " + name);
    }
}
