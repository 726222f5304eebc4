// Stand-in for the platform's FieldTip: a tip shown beside a field.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {

    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, notNull, formatMismatch }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tip;
    private DeleteRule deleteRule;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }

    @Override
    public String toString() {
        return level + " " + fieldKey + ": " + tip;
    }
}
