// Stand-in for the platform's BillList: shows the store's records of an entity filtered by its filter parameter and
// its setFilter listeners, formats cells through package-data listeners, keeps the rows a person selects.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.AppRegistry;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<Consumer<ListRowSortEvent>> sortListeners = new ArrayList<>();
    private FilterParameter filterParameter = new ListFilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private ListUserOption listUserOption = new ListUserOption();
    private String entityId;
    private String orderBy;
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;

    public BillList() {
    }

    public BillList(String key) {
        super(key);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> listener) {
        sortListeners.add(listener);
    }

    // The entity listed: set on the control, else the list form's entity, else registry key billlist.<formId>.<key>.
    public String getEntityId() {
        if (entityId != null) {
            return entityId;
        }
        if (view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        return view == null ? null : AppRegistry.get("billlist." + view.getFormId() + "." + key);
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return getEntityId();
    }

    public void setBillFormId(String billFormId) {
        this.entityId = billFormId;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    // Loads and shows the rows: filters of the parameter plus the setFilter listeners', through the data provider
    // (a listener may give its own); each cell is formatted by the package-data listeners.
    public void refresh() {
        String entity = getEntityId();
        List<QFilter> filters = new ArrayList<>(filterParameter.allFilters());
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        setFilter.setOrderBy(orderBy != null ? orderBy : filterParameter.getOrderBy());
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(setFilter);
        }
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        if (setFilter.getMainOrgQFilter() != null) {
            all.add(setFilter.getMainOrgQFilter());
        }
        all.removeIf(q -> q == null);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(entity);
        provider.setQFilters(all);
        provider.setOrderByExpr(setFilter.getOrderBy());
        provider.setListUserOption(listUserOption);
        // the list's columns from its metadata (listcolumns.<entity>=path,...), else the entity's own fields
        List<String> listFields = entity == null ? new ArrayList<>() : AppRegistry.list("listcolumns." + entity);
        provider.setListFields(listFields);
        // All matching rows load at once here (start 0, no limit); the platform's list fetches
        // them a page at a time.
        DynamicObjectCollection data = entity == null ? new DynamicObjectCollection() : provider.getData(0, -1);
        rows = new ArrayList<>(data);
        List<IListColumn> columns = new ArrayList<>();
        for (String field : listFields) {
            ListColumn column = new ListColumn();
            column.setKey(field);
            column.setListFieldKey(field);
            columns.add(column);
        }
        if (entity != null && listFields.isEmpty()) {
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    ListColumn column = new ListColumn();
                    column.setKey(p.getName());
                    column.setListFieldKey(p.getName());
                    columns.add(column);
                }
            }
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
            l.createListColumns(columnsArgs);
        }
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (String field : columnKeys(columnsArgs.getListColumns(), row)) {
                Object value = row.getDataEntityType().getProperties().containsKey(field) || field.contains(".")
                        ? safeGet(row, field) : null;
                PackageDataEvent evt = new PackageDataEvent(new Column(field, fieldKey(entity, field)), row, value);
                for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
                    l.accept(evt);
                }
                cells.put(field, evt.getFormatValue());
            }
            shown.add(cells);
        }
        show("entity", entity);
        show("filters", all.toString());
        show("rows", shown);
    }

    public void refreshData() {
        refresh();
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentSelectedRowInfo = null;
        show("selected", selectedRows);
    }

    // A person selects the shown rows with these indexes.
    public void selectRows(int... indexes) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (int i : indexes) {
            selection.add(toSelectedRow(rows.get(i), i));
        }
        putSelectedRows(selection);
    }

    // A person selects the shown rows with these primary keys.
    public void selectByPk(Object... pks) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    selection.add(toSelectedRow(rows.get(i), i));
                }
            }
        }
        putSelectedRows(selection);
    }

    public void putSelectedRows(ListSelectedRowCollection selection) {
        selectedRows = selection;
        currentSelectedRowInfo = selection.isEmpty() ? null : selection.get(selection.size() - 1);
        show("selected", selectedRows);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(toSelectedRow(rows.get(i), i));
        }
        return all;
    }

    // A person clicks a hyperlink cell of the field in the shown row.
    public void hyperLinkClick(String fieldName, int row) {
        currentSelectedRowInfo = toSelectedRow(rows.get(row), row);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, row, currentSelectedRowInfo);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    // A person sorts the list by a column.
    public void sort(String fieldKey, boolean ascending) {
        orderBy = fieldKey + (ascending ? " asc" : " desc");
        ListRowSortEvent evt = new ListRowSortEvent(this, fieldKey, ascending);
        for (Consumer<ListRowSortEvent> l : new ArrayList<>(sortListeners)) {
            l.accept(evt);
        }
        refresh();
    }

    private ListSelectedRow toSelectedRow(DynamicObject row, int index) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        r.setRowKey(index);
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            props.put(p.getName(), p);
        }
        if (props.containsKey("billno")) {
            r.setBillNo(row.getString("billno"));
        }
        if (props.containsKey("number")) {
            r.setNumber(row.getString("number"));
        }
        if (props.containsKey("name")) {
            r.setName(String.valueOf(row.get("name")));
        }
        if (props.containsKey("billstatus")) {
            r.setBillStatus(row.getString("billstatus"));
        }
        if (props.containsKey("org") && row.get("org") instanceof DynamicObject) {
            r.setMainOrgId(((DynamicObject) row.get("org")).getPkValue());
        }
        return r;
    }

    private static List<String> columnKeys(List<IListColumn> columns, DynamicObject row) {
        List<String> keys = new ArrayList<>();
        if (!columns.isEmpty()) {
            for (IListColumn c : columns) {
                keys.add(c.getListFieldKey() != null ? c.getListFieldKey() : c.getKey());
            }
            return keys;
        }
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    // A column of an entry field has the field's own key (amount of entryentity.amount); the others their path.
    private static String fieldKey(String entity, String path) {
        int dot = path.indexOf('.');
        return dot > 0 && EntityMetadataCache.getDataEntityType(entity).getProperty(path.substring(0, dot))
                instanceof DynamicCollectionProperty ? path.substring(dot + 1) : path;
    }

    private static Object safeGet(DynamicObject row, String field) {
        try {
            return row.get(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The column a package-data event is raised for.
    public static class Column extends AbstractColumnDesc {

        public Column(String key, String fieldKey) {
            super(key, fieldKey);
        }
    }

    @Override
    public String toString() {
        return "BillList(" + key + ")" + getShown();
    }
}
