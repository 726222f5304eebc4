// Stand-in for the platform's DynamicSimpleProperty: a plain value property with a default value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }
}
