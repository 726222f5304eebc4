// Stand-in for the platform's LongProp: an integer (id-like) field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
