// Stand-in for the platform's IDataEntityProperty: a named property of an entity type.
package kd.bos.dataentity.metadata;

import java.io.Serializable;

public interface IDataEntityProperty extends Serializable {
    String getName();
}
