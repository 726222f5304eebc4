// Stand-in for the platform's OrgEdit: an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    public OrgEdit() {
    }

    public OrgEdit(String key) {
        super(key);
    }
}
