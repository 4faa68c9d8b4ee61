package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's FilterContainerSearchClickArgs: the list's filter values at a search. */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> filterValues = new HashMap<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }
}
