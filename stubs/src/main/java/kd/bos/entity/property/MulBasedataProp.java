// Stand-in for the platform's MulBasedataProp: rows whose "fbasedataid" refers to the chosen records.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
        setFieldType("mulbasedata");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
