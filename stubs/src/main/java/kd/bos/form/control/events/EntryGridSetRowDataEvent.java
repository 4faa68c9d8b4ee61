// Stand-in for the platform's EntryGridSetRowDataEvent: the values of a row being shown.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class EntryGridSetRowDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values;
    private final Map<String, List<QFilter>> qFilters = new HashMap<>();
    private final int row;

    public EntryGridSetRowDataEvent(Object source, int row, Map<String, Object> values) {
        super(source);
        this.row = row;
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, List<QFilter>> getQFilters() {
        return qFilters;
    }
}
