// Stand-in for the platform's EntityMetadataCache: entity types from the stand-in metadata.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
