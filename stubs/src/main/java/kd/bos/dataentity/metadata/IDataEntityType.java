package kd.bos.dataentity.metadata;

import java.io.Serializable;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Stand-in for the platform's IDataEntityType. */
public interface IDataEntityType extends Serializable {
    String getName();

    DataEntityPropertyCollection getProperties();
}
