// Stand-in for the platform's FieldProp: a plain field of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public FieldProp(String name, Class<?> propertyType, Object defaultValue, String fieldType) {
        super(name, propertyType, defaultValue);
        setFieldType(fieldType);
    }
}
