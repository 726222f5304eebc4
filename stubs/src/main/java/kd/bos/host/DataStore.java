// Stand-in for the platform's database of entity records: one in-memory store per entity, read and written by the
// service helpers (load, query with dotted paths into base data and entry rows, save with new ids, delete).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /**
     * Records are held only in this process's memory, so they are lost when it ends or when
     * clear() runs, unlike rows in the platform's database.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(Long.getLong("tcvat.idStart", 1000000L));
    private static final List<String> WRITES = new ArrayList<>();

    private DataStore() {
    }

    // ---- ids -------------------------------------------------------------------------------------------------

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    // ---- writing ---------------------------------------------------------------------------------------------

    public static synchronized void clear() {
        TABLES.clear();
        WRITES.clear();
    }

    /** The writes since the last call ("save <entity> <id>", "delete <entity> <id>"), for a host to show. */
    public static synchronized List<String> drainWrites() {
        List<String> list = new ArrayList<>(WRITES);
        WRITES.clear();
        return list;
    }

    /** Saves records under their entity names; a record (or entry row) without id gets a new one. */
    public static DynamicObject[] save(DynamicObject[] records) {
        return save(records, true);
    }

    private static synchronized DynamicObject[] save(DynamicObject[] records, boolean update) {
        for (DynamicObject record : records) {
            if (record == null) {
                continue;
            }
            giveIds(record);
            String entity = record.getDataEntityType().getName();
            Map<Object, DynamicObject> table = TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
            DynamicObject saved = copy(record, null);
            DynamicObject old = table.get(key(record.getPkValue()));
            if (old != null && update) {
                // an update writes the fields the record carries; the others (e.g. of another view of the table) stay
                old.getValueMap().forEach((k, v) -> {
                    if (!saved.getValueMap().containsKey(k)) {
                        saved.getValueMap().put(k, v);
                    }
                });
            }
            table.put(key(record.getPkValue()), saved);
            WRITES.add("save " + entity + " " + record.getPkValue());
        }
        return records;
    }

    private static void giveIds(DynamicObject record) {
        if (isEmptyId(record.getPkValue())) {
            record.set("id", nextId());
        } else if (record.getPkValue() instanceof Number) {
            IDS.accumulateAndGet(((Number) record.getPkValue()).longValue(), Math::max);
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(record.getValueMap().entrySet())) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    giveIds(row);
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** Puts a record given as a map (nested maps for references, lists of maps for entries), as seed data. */
    public static DynamicObject put(String entity, Map<String, ?> values) {
        DynamicObject record = fromMap(EntityMetadataCache.getDataEntityType(entity), values);
        save(new DynamicObject[]{record}, false); // a seed is whole: it replaces a record of its id
        return record;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, ?> values) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, ?> e : values.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(key);
            IDataEntityProperty entry = p != null ? null : type.getProperties().stream().filter(q -> q instanceof EntryProp
                    && AppRegistry.get("entity." + type.getName() + "." + q.getName() + "." + key) != null).findFirst().orElse(null);
            if (entry != null) { // an entry's field beside the head's, as in an import: the entry's first row
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getName());
                (rows.isEmpty() ? rows.addNew() : rows.get(0)).set(key,
                        fromMap(rows.getDynamicObjectType(), java.util.Collections.singletonMap(key, v)).get(key));
                continue;
            }
            if (v instanceof Map && p instanceof FieldProp && ((FieldProp) p).getPropertyType() == OrmLocaleValue.class) {
                OrmLocaleValue text = new OrmLocaleValue(); // a multilingual field given by language
                text.putAll((Map<String, String>) v);
                v = text;
            } else if (v instanceof Map && !(v instanceof LocaleString)) {
                Map<String, ?> m = (Map<String, ?>) v;
                String refEntity = m.get("_entity") != null ? String.valueOf(m.get("_entity"))
                        : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : key;
                Map<String, Object> rest = new LinkedHashMap<>(m);
                rest.remove("_entity");
                v = fromMap(EntityMetadataCache.getDataEntityType(refEntity), rest);
            } else if (v instanceof List) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (Object o : (List<?>) v) {
                    rows.add(fromMap(rows.getDynamicObjectType(), (Map<String, ?>) o));
                }
                continue;
            } else if (p instanceof DecimalProp && v != null) {
                v = toBigDecimal(v);
            } else if (p instanceof DateTimeProp && v != null) {
                v = toDate(v);
            } else if (v instanceof Double || v instanceof Float) {
                v = toBigDecimal(v);
            } else if (v instanceof Integer && !"seq".equals(key)) {
                v = ((Integer) v).longValue();
            }
            record.set(key, v);
        }
        return record;
    }

    public static synchronized void delete(String entity, Object[] pks) {
        Map<Object, DynamicObject> table = TABLES.get(tableOf(entity));
        if (table != null) {
            for (Object pk : pks) {
                if (table.remove(key(pk)) != null) {
                    WRITES.add("delete " + entity + " " + pk);
                }
            }
        }
    }

    // ---- reading ---------------------------------------------------------------------------------------------

    /** All records of an entity, as loaded copies. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            list.add(loaded(stored, 2));
        }
        return list;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : loaded(stored, 2);
    }

    /** A reference to a record of an entity by id: the stored record when there is one, else a record with the id. */
    public static DynamicObject ref(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            return (DynamicObject) pk;
        }
        synchronized (DataStore.class) {
            DynamicObject stored = storedRef(entity, pk);
            if (stored != null) {
                return loaded(stored, 2);
            }
        }
        DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bare.set("id", key(pk));
        return bare;
    }

    /** The stored record a reference points to; when its entity has no records, the only record with that id. */
    private static DynamicObject storedRef(String entity, Object pk) {
        // When the entity has no table here, the lookup takes a record with that id from any other
        // table, which a database lookup of one entity never does. If two tables hold that id, it
        // gives null.
        if (TABLES.containsKey(tableOf(entity))) {
            return TABLES.get(tableOf(entity)).get(key(pk));
        }
        DynamicObject only = null;
        for (Map<Object, DynamicObject> t : TABLES.values()) {
            DynamicObject o = t.get(key(pk));
            if (o != null) {
                if (only != null) {
                    return null;
                }
                only = o;
            }
        }
        return only;
    }

    /** The table an entity is stored in: its own, or the one the app registry names (table.<entity>) when it shares one. */
    private static String tableOf(String entity) {
        String shared = AppRegistry.get("table." + entity);
        return shared == null ? entity : shared;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> t = TABLES.get(tableOf(entity));
        String rows = AppRegistry.get("table." + entity + ".rows");
        if (t == null || rows == null) {
            return t == null ? new LinkedHashMap<>() : t;
        }
        // a view of a shared table shows the rows whose type field passes "<field> <op> <value>" (a reference by its number)
        String[] p = rows.trim().split("\\s+", 3);
        QFilter filter = new QFilter(p[0], p[1], "in".equals(p[1]) ? Arrays.asList(p[2].split("\\|")) : p[2]);
        Map<Object, DynamicObject> shown = new LinkedHashMap<>();
        for (Map.Entry<Object, DynamicObject> e : t.entrySet()) {
            Object v = loaded(e.getValue(), 1).get(p[0]);
            Object code = v instanceof DynamicObject ? ((DynamicObject) v).get("number") : v;
            if (filter.test(path -> code)) {
                shown.put(e.getKey(), e.getValue());
            }
        }
        return shown;
    }

    private static DynamicObject loaded(DynamicObject stored, int depth) {
        DynamicObject copy = copy(stored, null);
        if (depth > 0) {
            resolveRefs(copy, depth);
        }
        return copy;
    }

    private static void resolveRefs(DynamicObject record, int depth) {
        for (Map.Entry<String, Object> e : new ArrayList<>(record.getValueMap().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = storedRef(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null) {
                    e.setValue(loaded(stored, depth - 1));
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveRefs(row, depth);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject src, DynamicObject parent) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        copy.setParent(parent);
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection srcRows = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : srcRows) {
                    rows.add(copy(row, copy));
                }
            } else if (v instanceof DynamicObject) {
                copy.getValueMap().put(e.getKey(), copy((DynamicObject) v, null));
            } else {
                copy.getValueMap().put(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return copy;
    }

    // ---- loading and querying ----------------------------------------------------------------------------------

    /** Loaded copies of the records of an entity that match the filters (on any of their entry rows), in order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> records = new ArrayList<>();
        List<String> paths = filterPaths(filters);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject record = loaded(stored, 2);
            for (Map<String, DynamicObject> ctx : contexts(record, type, paths)) {
                if (matches(filters, ctx)) {
                    records.add(record);
                    break;
                }
            }
        }
        sort(records, orderBy, r -> {
            Map<String, DynamicObject> ctx = new LinkedHashMap<>();
            ctx.put("", r);
            return ctx;
        });
        return top >= 0 && records.size() > top ? new ArrayList<>(records.subList(0, top)) : records;
    }

    /** A query result: column names and one value row per record (or per entry row when entry fields are used). */
    public static final class Result {
        public final List<String> columns = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
    }

    public static synchronized Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> select = parseSelect(selectFields, type);
        List<String> paths = new ArrayList<>(filterPaths(filters));
        for (String[] s : select) {
            paths.add(s[0]);
        }
        StringBuilder orderPaths = new StringBuilder();
        for (String[] o : parseOrder(orderBy)) {
            String path = o[0];
            for (String[] s : select) {
                if (s[1].equalsIgnoreCase(o[0]) && s.length == 2) {
                    path = s[0];
                }
            }
            paths.add(path);
            orderPaths.append(orderPaths.length() == 0 ? "" : ",").append(path).append(' ').append(o[1]);
        }
        orderBy = orderPaths.toString();
        List<Map<String, DynamicObject>> matched = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject record = loaded(stored, 2);
            for (Map<String, DynamicObject> ctx : contexts(record, type, paths)) {
                if (matches(filters, ctx)) {
                    matched.add(ctx);
                }
            }
        }
        sort(matched, orderBy, c -> c);
        Result result = new Result();
        for (String[] s : select) {
            result.columns.add(s[1]);
            result.types.add(columnType(type, s[0]));
        }
        boolean aggregated = select.stream().anyMatch(x -> x.length > 2);
        for (Map<String, DynamicObject> ctx : matched) {
            if (!aggregated && top >= 0 && result.rows.size() >= top) {
                break;
            }
            Object[] row = new Object[select.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = resolve(ctx, select.get(i)[0]);
                if (row[i] != null && result.types.get(i) == null) {
                    result.types.set(i, row[i].getClass());
                }
            }
            result.rows.add(row);
        }
        if (aggregated) {
            aggregate(result, select);
            while (top >= 0 && result.rows.size() > top) {
                result.rows.remove(result.rows.size() - 1);
            }
        }
        for (int i = 0; i < result.types.size(); i++) {
            if (result.types.get(i) == null) {
                result.types.set(i, String.class);
            }
        }
        return result;
    }

    /** Groups the rows by the plain columns and folds the aggregate columns (max, min, sum, count, avg). */
    private static void aggregate(Result result, List<String[]> select) {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<List<Object>, int[]> counts = new LinkedHashMap<>();
        for (Object[] row : result.rows) {
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < row.length; i++) {
                if (select.get(i).length == 2) {
                    key.add(key(row[i]));
                }
            }
            Object[] acc = groups.get(key);
            int[] n = counts.computeIfAbsent(key, k -> new int[row.length]);
            if (acc == null) {
                acc = new Object[row.length];
                groups.put(key, acc);
            }
            for (int i = 0; i < row.length; i++) {
                String fn = select.get(i).length > 2 ? select.get(i)[2] : null;
                Object v = row[i];
                if (fn == null) {
                    acc[i] = v;
                } else if ("count".equals(fn)) {
                    acc[i] = (acc[i] == null ? 0L : (Long) acc[i]) + (v == null ? 0 : 1);
                } else if (v != null) {
                    n[i]++;
                    if ("sum".equals(fn) || "avg".equals(fn)) {
                        acc[i] = (acc[i] == null ? BigDecimal.ZERO : (BigDecimal) acc[i]).add(toBigDecimal(v));
                    } else if (acc[i] == null || ("max".equals(fn) ? compare(v, acc[i]) > 0 : compare(v, acc[i]) < 0)) {
                        acc[i] = v;
                    }
                }
            }
        }
        if (groups.isEmpty() && select.stream().allMatch(x -> x.length > 2)) {
            Object[] empty = new Object[select.size()];
            for (int i = 0; i < empty.length; i++) {
                empty[i] = "count".equals(select.get(i)[2]) ? 0L : null;
            }
            groups.put(new ArrayList<>(), empty);
            counts.put(new ArrayList<>(), new int[empty.length]);
        }
        result.rows.clear();
        for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
            Object[] acc = g.getValue();
            for (int i = 0; i < acc.length; i++) {
                if (select.get(i).length > 2 && "avg".equals(select.get(i)[2]) && acc[i] != null) {
                    acc[i] = ((BigDecimal) acc[i]).divide(BigDecimal.valueOf(counts.get(g.getKey())[i]), 10, java.math.RoundingMode.HALF_UP);
                }
                if (select.get(i).length > 2 && "count".equals(select.get(i)[2])) {
                    result.types.set(i, Long.class);
                }
            }
            result.rows.add(acc);
        }
    }

    private static Class<?> columnType(DynamicObjectType type, String path) {
        IDataEntityProperty p = property(type, path);
        if (p instanceof BasedataProp || p instanceof DynamicCollectionProperty || "id".equals(path) || path.endsWith(".id")) {
            return Long.class;
        }
        if (p instanceof DecimalProp) {
            return BigDecimal.class;
        }
        if (p instanceof DateTimeProp) {
            return Date.class;
        }
        return null;
    }

    private static IDataEntityProperty property(DynamicObjectType type, String path) {
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            p = type.getProperty(seg);
            if (p instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return p;
    }

    private static final java.util.regex.Pattern AGGREGATE =
            java.util.regex.Pattern.compile("(?i)(max|min|sum|count|avg)\\s*\\(([^)]*)\\)(?:\\s+as\\s+(\\w+)|\\s+(\\w+))?");

    /** Select items: {path, column name[, aggregate]}; "a.b as x" names the column x; "*" selects the record's fields. */
    private static List<String[]> parseSelect(String selectFields, DynamicObjectType type) {
        List<String[]> list = new ArrayList<>();
        if (selectFields == null) {
            return list;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            if ("*".equals(s)) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty)) {
                        list.add(new String[]{p.getName(), p.getName()});
                    }
                }
                continue;
            }
            java.util.regex.Matcher agg = AGGREGATE.matcher(s);
            if (agg.matches()) {
                String alias = agg.group(3) != null ? agg.group(3) : agg.group(4) != null ? agg.group(4)
                        : agg.group(1).toLowerCase() + "_" + agg.group(2).trim();
                list.add(new String[]{agg.group(2).trim(), alias, agg.group(1).toLowerCase()});
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            list.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
        }
        return list;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> list = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                list.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        return list;
    }

    private static <T> void sort(List<T> list, String orderBy, java.util.function.Function<T, Map<String, DynamicObject>> ctx) {
        List<String[]> order = parseOrder(orderBy);
        if (order.isEmpty()) {
            return;
        }
        Comparator<T> cmp = (a, b) -> {
            for (String[] o : order) {
                Object va = resolve(ctx.apply(a), o[0]);
                Object vb = resolve(ctx.apply(b), o[0]);
                int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : compare(va, vb);
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
        list.sort(cmp);
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    private static boolean matches(QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entry prefixes a set of paths runs through, e.g. "entryentity" for "entryentity.amount". */
    private static List<String> entryPrefixes(DynamicObjectType type, List<String> paths) {
        List<String> prefixes = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType t = type;
            StringBuilder prefix = new StringBuilder();
            for (String seg : path.split("\\.")) {
                if (t == null) {
                    break;
                }
                IDataEntityProperty p = t.getProperty(seg);
                prefix.append(prefix.length() == 0 ? "" : ".").append(seg);
                if (p instanceof DynamicCollectionProperty) {
                    if (!prefixes.contains(prefix.toString())) {
                        prefixes.add(prefix.toString());
                    }
                    t = ((DynamicCollectionProperty) p).getItemType();
                } else {
                    break;
                }
            }
        }
        prefixes.sort(Comparator.comparingInt(String::length));
        return prefixes;
    }

    /** One context per combination of the entry rows the paths run through ("" is the record itself). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject record, DynamicObjectType type, List<String> paths) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", record);
        list.add(first);
        for (String prefix : entryPrefixes(record.getDynamicObjectType() != null ? record.getDynamicObjectType() : type, paths)) {
            int dot = prefix.lastIndexOf('.');
            String parentPrefix = dot < 0 ? "" : prefix.substring(0, dot);
            String name = prefix.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : list) {
                DynamicObject parent = ctx.get(parentPrefix);
                List<DynamicObject> rows = parent == null ? new ArrayList<>() : parent.getDynamicObjectCollection(name);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(prefix, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(prefix, row);
                    next.add(c);
                }
            }
            list = next;
        }
        return list;
    }

    /** The value of a dotted path in a context: references give their id, "ref.field" reads the referenced record. */
    public static Object resolve(Map<String, DynamicObject> ctx, String path) {
        if (path.matches("-?\\d+")) {
            return Long.valueOf(path);
        }
        String prefix = "";
        for (String p : ctx.keySet()) {
            if (p.length() > prefix.length() && (path.equals(p) || path.startsWith(p + "."))) {
                prefix = p;
            }
        }
        DynamicObject obj = ctx.get(prefix);
        if (path.equals(prefix) && !prefix.isEmpty()) {
            return obj == null ? null : obj.getPkValue();
        }
        String rest = prefix.isEmpty() ? path : path.substring(prefix.length() + 1);
        return value(obj, rest.split("\\."), 0);
    }

    private static Object value(DynamicObject obj, String[] segs, int i) {
        if (obj == null) {
            return null;
        }
        String seg = segs[i];
        Object v = obj.get(seg);
        if (i == segs.length - 1) {
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            if (v instanceof LocaleString) {
                return v.toString();
            }
            return v instanceof DynamicObjectCollection ? null : v;
        }
        if (v instanceof DynamicObject) {
            return value((DynamicObject) v, segs, i + 1);
        }
        if (v != null && !(v instanceof DynamicObjectCollection)) {
            return value(obj.getDynamicObject(seg), segs, i + 1);
        }
        return null;
    }

    // ---- values ------------------------------------------------------------------------------------------------

    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && isNumber((String) pk) && !((String) pk).contains(".")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    public static boolean isEmptyId(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk) || "0".equals(pk);
    }

    public static boolean isNumber(String s) {
        return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
    }

    public static String asString(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof java.util.Date) {
            // dates come out of the database as timestamps: "yyyy-MM-dd HH:mm:ss.f"
            return new java.sql.Timestamp(((java.util.Date) v).getTime()).toString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String && isNumber((String) v)) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || (v instanceof String && isNumber((String) v))) {
            return new BigDecimal(v.toString().trim());
        }
        return v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : null;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v instanceof String && ("1".equals(v) || "true".equalsIgnoreCase((String) v));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String pattern : Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyyMMdd")) {
            if (s.length() == pattern.replace("'", "").length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** Compares two values sensibly: numbers by value whatever their class, dates, booleans, references by id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof LocaleString) {
            a = a.toString();
        }
        if (b instanceof LocaleString) {
            b = b.toString();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if ((a instanceof Number || b instanceof Number) && toBigDecimal(a) != null && toBigDecimal(b) != null) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** The elements of a value given to "in": collections, arrays (also of primitives) or one value. */
    public static List<Object> elements(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }
}
