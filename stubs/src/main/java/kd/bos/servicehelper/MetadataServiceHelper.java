// Stand-in for the platform's MetadataServiceHelper: entity types from the stand-in metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {

    /** The type of an entity; KDException when the entity has no metadata. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        if (!Meta.exists(entityNumber)) {
            throw new KDException("没有实体 " + entityNumber + " 的元数据");
        }
        return Meta.type(entityNumber);
    }
}
