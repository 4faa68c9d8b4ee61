// Stand-in for the platform's IDataEntityType.
package kd.bos.dataentity.metadata;

import java.io.Serializable;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends Serializable {
    String getName();

    DataEntityPropertyCollection getProperties();
}
