// Stand-in for the platform's MetadataDao: in the stand-in an entity's id is its number (as in "inherit"
// paths).
package kd.bos.metadata.dao;

import kd.bos.stub.Meta;

public class MetadataDao {

    /** The number of the entity with that id; null when there is no such entity. */
    public static String getEntityNumberById(String id) {
        return Meta.exists(id) ? id : null;
    }
}
