// Stand-in for the platform's MulBasedataEdit: a base-data field taking several records.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit() {
    }

    public MulBasedataEdit(String key) {
        super(key);
    }
}
