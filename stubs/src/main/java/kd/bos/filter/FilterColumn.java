// Stand-in for the platform's FilterColumn: a filter field of a list, with its default value.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private String defaultValue;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** Sets the one default value (none when blank), in place of the default values. */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        defaultValues.clear();
        if (defaultValue != null && !defaultValue.isEmpty()) {
            defaultValues.add(defaultValue);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
