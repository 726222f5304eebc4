// Stand-in for the platform's ComboEdit: a drop-down whose choices a plugin sets.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit() {
    }

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        show("comboItems", comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
