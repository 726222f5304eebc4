// Stand-in for the platform's DeleteRule: when a field tip goes away (an action on some fields).
package kd.bos.form.fieldtip;

import java.util.ArrayList;
import java.util.List;

public class DeleteRule {

    private String action;
    private List<String> fields = new ArrayList<>();

    public void setAction(String action) {
        this.action = action;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return action + fields;
    }
}
