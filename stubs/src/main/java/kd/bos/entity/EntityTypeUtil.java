// Stand-in for the platform's EntityTypeUtil: the filterable columns of an entity type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType t : entityType.getAllEntities().values()) {
            String prefix = t == entityType ? "" : t.getName() + ".";
            for (IDataEntityProperty p : t.getFields().values()) {
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", prefix + p.getName());
                column.put("caption", p.getDisplayName().getLocaleValue());
                column.put("type", p.getPropertyType().getSimpleName());
                columns.add(column);
            }
        }
        return columns;
    }
}
