// Stand-in for the tax base module's field description (id, entity, type, scale, format, combo items).
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.List;

public class EntityField implements java.io.Serializable {

    private String fieldId;
    private String entityId;
    private String fieldType;
    private int scale;
    private String formatStr;
    private List<?> comboItems;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }

    public List<?> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<?> comboItems) {
        this.comboItems = comboItems;
    }
}
