// Stand-in for the platform's form data model: holds the form's DynamicObject and its entry rows and tells listeners of changes.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.AppRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private final String entityId;
    private final Consumer<String> log;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initLevel;

    public FormDataModel(String entityId, Consumer<String> log) {
        this.entityId = entityId;
        this.log = log;
        this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    public String getEntityId() {
        return entityId;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
        // a bill's main organisation field (mainorg.<entity>=field in the metadata) starts as the user's current org
        String mainOrg = AppRegistry.get("mainorg." + entityId);
        if (mainOrg != null && RequestContext.get().getOrgId() != 0L) {
            dataEntity.set(mainOrg.trim(), RequestContext.get().getOrgId());
        }
        // field default values of the form metadata (default.<entity>.<field>=value; for an entry, its count of rows)
        AppRegistry.withPrefix("default." + entityId + ".").forEach((key, value) -> {
            for (int i = 0; entryProp(key) != null && i < Integer.parseInt(value.trim()); i++) {
                dataEntity.getDynamicObjectCollection(key).addNew().set("seq", i + 1);
            }
            if (entryProp(key) == null) {
                dataEntity.set(key, value);
            }
        });
        EventObject e = new EventObject(this);
        listeners.forEach(l -> l.createNewData(e));
        listeners.forEach(l -> l.afterCreateNewData(e));
        dataChanged = false;
    }

    /** Loads the record with this primary key from the store; true when found. */
    public boolean load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (loaded == null) {
            return false;
        }
        dataEntity = loaded;
        EventObject e = new EventObject(this);
        listeners.forEach(l -> l.afterLoadData(e));
        dataChanged = false;
        return true;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryFieldOf(key);
        if (entry != null && !dataEntity.containsProperty(key)) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryFieldOf(key);
        if (entry != null && !dataEntity.containsProperty(key) && getEntryCurrentRowIndex(entry) >= 0) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        change(dataEntity, key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        if (rowIndex < 0) {
            setValue(key, value);
            return;
        }
        DynamicObject row = rowOf(key, rowIndex);
        if (row != null) {
            change(row, key, value, rowIndex);
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        DynamicObject row = subRowOf(key, rowIndex, parentRowIndex);
        if (row != null) {
            change(row, key, value, rowIndex);
        }
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        DynamicObject row = subRowOf(key, rowIndex, parentRowIndex);
        return row == null ? null : row.get(key);
    }

    /** A row of a sub-entry (an entry inside an entry row), found through the metadata. */
    private DynamicObject subRowOf(String key, int rowIndex, int parentRowIndex) {
        IDataEntityProperty p = getDataEntityType().findProperty(key);
        IDataEntityType subEntry = p == null ? null : p.getParent();
        IDataEntityType entry = subEntry == null ? null : subEntry.getParent();
        if (entry == null || entityId.equals(entry.getName())) {
            return rowOf(key, rowIndex);
        }
        DynamicObjectCollection parents = touch(entry.getName());
        if (parentRowIndex < 0 || parentRowIndex >= parents.size()) {
            return null;
        }
        DynamicObjectCollection rows = parents.get(parentRowIndex).getDynamicObjectCollection(subEntry.getName());
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        Object old = target.get(key);
        if (target.getDataEntityType().getProperty(key) instanceof DecimalProp && !(value instanceof java.math.BigDecimal)
                && value != null) {
            // a decimal field holds what is typed as a decimal; cleared, it holds 0
            value = value.toString().trim().isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(value.toString());
        }
        if (target.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp
                && (value instanceof Object[] || value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection))) {
            // a multi-select reference set from primary keys holds one row per referenced record
            kd.bos.entity.property.MulBasedataProp p = (kd.bos.entity.property.MulBasedataProp) target.getDataEntityType().getProperty(key);
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), target);
            for (Object pk : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                DynamicObject row = new DynamicObject(p.getItemType());
                row.set("fbasedataid", kd.bos.host.DataStore.ref(p.getBaseEntityId(), pk));
                row.set("fbasedataid_id", kd.bos.host.DataStore.key(pk));
                rows.add(row);
            }
            value = rows;
        }
        target.set(key, value);
        Object now = target.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        dataChanged = true;
        log.accept("value " + key + (target == dataEntity ? "" : "[" + rowIndex + "]") + " = " + show(now));
        if (initLevel > 0) {
            return;
        }
        IDataEntityProperty property = target.getDataEntityType().ensureProperty(key, now);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(rowIndex, target, old, now)});
        new ArrayList<>(changeListeners).forEach(l -> l.propertyChanged(args));
    }

    public static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            Object name = o.containsProperty("name") ? o.get("name") : null;
            return o.getDataEntityType().getName() + "#" + o.getPkValue() + (name == null ? "" : " " + name);
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows";
        }
        return String.valueOf(value);
    }

    private DynamicObject rowOf(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return rowIndex == 0 ? dataEntity : null;
        }
        DynamicObjectCollection rows = touch(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The entry of a field read or set without a row: the one the metadata puts it in, or the one it was used in. */
    private String entryFieldOf(String key) {
        IDataEntityProperty p = fieldEntries.containsKey(key) ? null : getDataEntityType().findProperty(key);
        return p != null && p.getParent() != null && !entityId.equals(p.getParent().getName()) ? entryOf(key) : fieldEntries.get(key);
    }

    /** The entry a field belongs to: from the metadata, else from the rows seen, else the entry used last. */
    public String entryOf(String key) {
        String entry = fieldEntries.get(key);
        if (entry != null) {
            return entry;
        }
        IDataEntityProperty p = getDataEntityType().findProperty(key);
        IDataEntityType parent = p == null ? null : p.getParent();
        if (parent != null && !entityId.equals(parent.getName())) {
            entry = parent.getName();
        }
        if (entry == null) {
            for (String e : entries) {
                for (DynamicObject row : rowsOf(e)) {
                    if (row.containsProperty(key)) {
                        entry = e;
                    }
                }
            }
        }
        if (entry == null && !entries.isEmpty() && !dataEntity.containsProperty(key)) {
            entry = new ArrayList<>(entries).get(entries.size() - 1);
        }
        if (entry != null) {
            fieldEntries.put(key, entry);
        }
        return entry;
    }

    private DynamicObjectCollection touch(String entryKey) {
        entries.remove(entryKey);
        entries.add(entryKey);
        return rowsOf(entryKey);
    }

    private DynamicObjectCollection rowsOf(String entryKey) {
        if (!dataEntity.getDataEntityType().getProperties().containsKey(entryKey)) {
            // a sub-entry: the rows under the current row of its parent entry
            IDataEntityProperty p = getDataEntityType().findProperty(entryKey);
            IDataEntityType parent = p == null ? null : p.getParent();
            if (parent != null && !entityId.equals(parent.getName())) {
                DynamicObjectCollection parents = rowsOf(parent.getName());
                int row = currentRows.getOrDefault(parent.getName(), 0);
                return row >= 0 && row < parents.size() ? parents.get(row).getDynamicObjectCollection(entryKey)
                        : new DynamicObjectCollection();
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = dataEntity.getDataEntityType().getProperty(entryKey);
        if (p == null) {
            p = getDataEntityType().findProperty(entryKey);
        }
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * In this stub includeEntry is ignored and the held object comes back as it is, whereas the
     * platform's model first loads the entry rows when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return touch(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int rowCount) {
        DynamicObjectCollection rows = touch(entryKey);
        int end = Math.min(rows.size(), startRowIndex + rowCount);
        return startRowIndex >= end ? new DynamicObject[0] : rows.subList(startRowIndex, end).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = touch(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return touch(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = touch(entryKey);
        rows.add(rowData);
        int index = rows.size() - 1;
        rowData.set("seq", index + 1);
        afterAdd(entryKey, new int[] {index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = touch(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            row.set("seq", rows.size());
        }
        if (rowCount > 0) {
            currentRows.put(entryKey, indexes[rowCount - 1]);
            afterAdd(entryKey, indexes);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, valueSetter.getCount());
        DynamicObjectCollection rows = touch(entryKey);
        for (int i = 0; i < indexes.length; i++) {
            for (String field : valueSetter.getFields()) {
                fieldEntries.put(field, entryKey);
                rows.get(indexes[i]).set(field, valueSetter.get(field, i));
            }
        }
        return indexes;
    }

    private void afterAdd(String entryKey, int[] indexes) {
        log.accept("entry " + entryKey + " +" + indexes.length + " rows (" + touch(entryKey).size() + ")");
        if (initLevel > 0) {
            return;
        }
        DynamicObjectCollection rows = touch(entryKey);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        new ArrayList<>(changeListeners).forEach(l -> l.afterAddRow(args));
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = touch(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        log.accept("entry " + entryKey + " -" + sorted.length + " rows (" + rows.size() + ")");
        if (initLevel == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey), sorted);
            new ArrayList<>(changeListeners).forEach(l -> l.afterDeleteRow(args));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = touch(entryKey);
        if (rows.isEmpty()) {
            return;
        }
        rows.clear();
        currentRows.remove(entryKey);
        dataChanged = true;
        log.accept("entry " + entryKey + " cleared");
        if (initLevel == 0) {
            AfterDeleteEntryEventArgs args = new AfterDeleteEntryEventArgs(entryProp(entryKey));
            new ArrayList<>(changeListeners).forEach(l -> l.afterDeleteEntry(args));
        }
    }

    @Override
    public void clearNoDataRow() {
        for (String entry : entries) {
            rowsOf(entry).removeIf(row -> row.getValueMap().entrySet().stream()
                    .allMatch(v -> "seq".equals(v.getKey()) || v.getValue() == null || "".equals(v.getValue())));
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        touch(entryKey);
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, touch(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    /**
     * Empty in this stub, so nothing is written out, whereas the platform's model stores its
     * current state in the page cache for later requests.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
