// Stand-in for the platform's TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
