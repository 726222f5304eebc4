// Stand-in for the platform's CommonFilterColumn: a common filter field, possibly a drop-down.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String toString() {
        return super.toString() + (comboItems.isEmpty() ? "" : comboItems);
    }
}
