// Stand-in for the platform's DecimalProp: a decimal field (reads 0 when unset).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }
}
