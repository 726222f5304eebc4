// Stand-in for the platform's DecimalEdit.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit() {
    }

    public DecimalEdit(String key) {
        super(key);
    }
}
