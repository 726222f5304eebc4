// Stand-in for the platform's DateEdit: a date field with a selectable range.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    public DateEdit() {
    }

    public DateEdit(String key) {
        super(key);
    }

    public void setMinDate(Date date) {
        show("minDate", date);
    }

    public void setMaxDate(Date date) {
        show("maxDate", date);
    }
}
