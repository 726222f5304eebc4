// Stand-in for the platform's FieldEdit: the editor of one field of the form's model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    protected String fieldKey;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
        this.fieldKey = key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    // The entry the field belongs to (null for a head field), from the form's entity.
    public String getEntryKey() {
        if (view == null || view.getModel() == null) {
            return null;
        }
        MainEntityType main = view.getModel().getDataEntityType();
        IDataEntityProperty prop = main.findProperty(fieldKey);
        return prop == null || prop.getParent() == null || prop.getParent() == main ? null : prop.getParent().getName();
    }

    public void setMustInput(boolean mustInput) {
        show("mustInput", mustInput);
    }
}
