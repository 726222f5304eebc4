// Stand-in for the platform's IDataEntityType: the type of a record (name, properties, parent type).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();
}
