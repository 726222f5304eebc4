// Stand-in for the platform's MulComboProp: a multi-choice drop-down field (values joined by commas).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {
    }

    public MulComboProp(String name) {
        super(name);
    }
}
