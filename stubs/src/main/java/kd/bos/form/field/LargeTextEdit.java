// Stand-in for the platform's LargeTextEdit: a long text kept in a tag field.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {

    public LargeTextEdit() {
    }

    public LargeTextEdit(String key) {
        super(key);
    }

    public String getTagFieldKey() {
        return fieldKey + "_tag";
    }
}
