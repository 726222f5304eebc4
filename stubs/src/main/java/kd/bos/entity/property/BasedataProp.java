// Stand-in for the platform's BasedataProp: a reference to a record of another (base-data) entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        setBaseEntityId(baseEntityId);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        EntityMetadataCache.markReferenced(baseEntityId);
    }
}
