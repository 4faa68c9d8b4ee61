// Stand-in for the platform's ControlFilters: the values picked in a list's filter fields, by field.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
