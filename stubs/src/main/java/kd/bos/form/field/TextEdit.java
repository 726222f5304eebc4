// Stand-in for the platform's TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public TextEdit() {
    }

    public TextEdit(String key) {
        super(key);
    }
}
