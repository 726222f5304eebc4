// Stand-in for the platform's ImportEntityMapping: the entity an import file is read into.
package kd.bos.form.plugin.impt;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ImportEntityMapping {

    private final DynamicObjectType entityType;

    public ImportEntityMapping(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }
}
