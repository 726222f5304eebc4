// Stand-in for the tax base module's metadata helper: field lists of an entity (header and entries) for queries and
// loads, combo items of a field, whether a form/entity exists, and cell colouring of an entry grid.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.AppRegistry;

public class MetadataUtil {

    public static MainEntityType getEntityById(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    // "id,field,...,entry.field,..." over the header and its entries (one level).
    public static String getAllFieldToQuery(String entityName) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        collect(EntityMetadataCache.getDataEntityType(entityName), "", fields);
        return String.join(",", fields);
    }

    public static String getAllSubFieldString(String entityName) {
        return getAllFieldToQuery(entityName);
    }

    private static void collect(DynamicObjectType type, String prefix, List<String> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) property).getItemType();
                if (item != null && prefix.isEmpty()) {
                    fields.add(name + ".id");
                    collect(item, name + ".", fields);
                }
            } else if (!"id".equals(name) && !fields.contains(prefix + name)) {
                fields.add(prefix + name);
            }
        }
    }

    // value -> caption of the combo field's items.
    public static Map<String, String> getComboItemsMap(String entityName, String field) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityName).findProperty(field);
        if (!(property instanceof ComboProp)) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
            map.put(item.getValue(), item.getName() == null ? item.getValue() : item.getName().toString());
        }
        return map;
    }

    // Whether the app knows the form or entity (registered plugins or declared fields).
    public static Boolean metaIsExist(String formId) {
        return AppRegistry.get("form." + formId) != null || AppRegistry.get("entity." + formId) != null;
    }

    public static void setCellColor(Control control, int row, String fieldKey, String backColor) {
        CellStyle style = new CellStyle();
        style.setRow(row);
        style.setFieldKey(fieldKey);
        style.setBackColor(backColor);
        ((EntryGrid) control).setCellStyle(Collections.singletonList(style));
    }
}
