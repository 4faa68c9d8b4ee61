package kd.bos.dataentity.metadata;

import java.io.Serializable;

/** Stand-in for the platform's IDataEntityProperty: a named property of an entity type. */
public interface IDataEntityProperty extends Serializable {
    String getName();
}
