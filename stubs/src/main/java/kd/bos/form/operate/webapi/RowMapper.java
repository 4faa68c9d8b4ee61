// Stand-in for the platform's RowMapper: one imported row, its target object and its source values.
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RowMapper {
    private final RowMapper parent;
    private final DynamicObject targetObj;
    private final Map<String, Object> sourceObj;

    public RowMapper(RowMapper parent, DynamicObject targetObj, Map<String, Object> sourceObj) {
        this.parent = parent;
        this.targetObj = targetObj;
        this.sourceObj = sourceObj;
    }

    public RowMapper getParent() {
        return parent;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
