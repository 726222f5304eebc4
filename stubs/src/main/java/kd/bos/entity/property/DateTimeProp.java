// Stand-in for the platform's DateTimeProp: a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
