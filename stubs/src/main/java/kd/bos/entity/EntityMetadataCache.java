// Stand-in for the platform's EntityMetadataCache: one type per entity name, with fields declared in the app
// registry ("entity.<entity>.<field>" = entry | ref:<entity> | mulref:<entity> | decimal | date | text | long |
// boolean | combo:v=name;v=name | mulcombo:... | localetext (multi-language text); "entity.<entity>" = basedata) and fields added as they are set.
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> DECLARED = new TreeMap<>();
    private static final Set<String> REFERENCED = ConcurrentHashMap.newKeySet();

    static {
        Properties props = new Properties();
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("app-registry.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("entity.")) {
                declare(key.substring("entity.".length()), props.getProperty(key).trim());
            }
        }
    }

    /** Declares an entity kind ("name" = basedata) or a field ("name.field[.sub]" = kind). */
    public static synchronized void declare(String path, String kind) {
        int dot = path.indexOf('.');
        String entity = dot < 0 ? path : path.substring(0, dot);
        DECLARED.computeIfAbsent(entity, k -> new TreeMap<>()).put(dot < 0 ? "" : path.substring(dot + 1), kind);
        TYPES.remove(entity);
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            synchronized (EntityMetadataCache.class) {
                type = TYPES.computeIfAbsent(entityName, EntityMetadataCache::build);
            }
        }
        return type;
    }

    private static MainEntityType build(String entityName) {
        Map<String, String> fields = DECLARED.getOrDefault(entityName, new TreeMap<>());
        // Whether a type is base data is inferred from the registry, from references and from the
        // bd_/bos_ name prefixes, not read from form metadata as on the platform.
        boolean basedata = "basedata".equals(fields.get("")) || REFERENCED.contains(entityName)
                || entityName.startsWith("bd_") || entityName.startsWith("bos_");
        MainEntityType type = basedata ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getKey().isEmpty()) {
                addField(type, e.getKey().split("\\."), 0, e.getValue());
            }
        }
        return type;
    }

    private static void addField(DynamicObjectType owner, String[] path, int i, String kind) {
        if (i < path.length - 1) {
            IDataEntityProperty p = owner.getProperty(path[i]);
            DynamicObjectType item;
            if (p instanceof DynamicCollectionProperty) {
                item = ((DynamicCollectionProperty) p).getItemType();
            } else {
                item = owner.newEntryType(path[i]);
                owner.addProperty(new EntryProp(path[i], item));
            }
            addField(item, path, i + 1, kind);
            return;
        }
        String name = path[i];
        String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : "";
        String k = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        DynamicProperty p;
        switch (k) {
            case "entry":
                if (owner.getProperty(name) instanceof DynamicCollectionProperty) {
                    return;
                }
                p = new EntryProp(name, owner.newEntryType(name));
                break;
            case "ref":
                p = new BasedataProp(name, arg);
                break;
            case "mulref":
                p = new MulBasedataProp(name, owner.newEntryType(name), arg);
                break;
            case "decimal":
                p = new DecimalProp(name);
                break;
            case "date":
                p = new DateTimeProp(name);
                break;
            case "long":
                p = new LongProp(name);
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(k) ? new ComboProp(name) : new MulComboProp(name);
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg.split(";")) {
                    if (!item.isEmpty()) {
                        String[] vn = item.split("=", 2);
                        items.add(new ValueMapItem("", vn[0], new LocaleString(vn.length > 1 ? vn[1] : vn[0])));
                    }
                }
                combo.setComboItems(items);
                p = combo;
                break;
            case "localetext":
                p = new kd.bos.entity.property.FieldProp(name, kd.bos.dataentity.entity.OrmLocaleValue.class);
                break;
            default:
                p = new TextProp(name);
        }
        owner.addProperty(p);
    }

    /** Notes an entity referenced by a base-data field, so its type is made as a base-data type. */
    public static void markReferenced(String entityName) {
        if (entityName != null) {
            REFERENCED.add(entityName);
        }
    }

    public static void clear() {
        TYPES.clear();
    }
}
