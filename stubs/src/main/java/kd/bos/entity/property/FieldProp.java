// Stand-in for the platform's FieldProp: a field of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type, null);
    }
}
