// Stand-in for the platform's ComboProp: a drop-down field with value/name items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
