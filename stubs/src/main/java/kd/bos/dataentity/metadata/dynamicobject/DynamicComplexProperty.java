// Stand-in for the platform's DynamicComplexProperty: a property holding a referenced object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
