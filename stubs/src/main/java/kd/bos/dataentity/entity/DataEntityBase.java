// Stand-in for the platform's DataEntityBase: the base of records, giving type and primary key.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
