// Stand-in for the platform's MulBasedataProp: a multi-select reference field (rows holding "fbasedataid").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
