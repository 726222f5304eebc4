// Stand-in for the platform's FlexProp: a flexible (auxiliary) reference field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp() {
    }

    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
