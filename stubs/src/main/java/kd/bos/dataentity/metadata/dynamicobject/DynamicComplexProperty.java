// Stand-in for the platform's DynamicComplexProperty: a property holding a nested record of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name) {
        super(name, DynamicObject.class);
    }
}
