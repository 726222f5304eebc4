// Stand-in for the platform's list view: a list form showing the store's records of its entity (billFormId),
// filtered by the show parameter's filters, the filter panel values and the plugins' setFilter events; the rows a
// person selects are what list operations work on.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class HostListView extends HostFormView implements ListView {

    public static final String LIST_KEY = "billlistap";

    private final ControlFilters controlFilters = new ControlFilters();
    private final List<AbstractListPlugin> wired = new ArrayList<>();
    private boolean prepared;
    private boolean loaded;
    private ListSelectedRowCollection returnToParentData;

    /** The list plugins of the entity (registry key list.<billFormId>) join the plugins of the list form. */
    public HostListView(FormShowParameter parameter, HostFormView parent) {
        super(parameter, parent);
        // a list page carries its entity among its custom parameters too (billFormId), as list plugins read it
        parameter.getCustomParams().putIfAbsent("billFormId", getBillFormId());
        for (String className : AppRegistry.list("list." + getBillFormId())) {
            Object instance = AppRegistry.newInstance(className);
            if (instance instanceof IFormPlugin) {
                ((IFormPlugin) instance).setView(this);
                ((IFormPlugin) instance).setModel(getModel());
                addPlugin((IFormPlugin) instance);
            }
            if (instance instanceof IDataModelListener) {
                model.addDataModelListener((IDataModelListener) instance);
            }
            if (instance instanceof IDataModelChangeListener) {
                model.addDataModelChangeListener((IDataModelChangeListener) instance);
            }
        }
    }

    // ---- what the example drives ----

    /** The list control; made on first use with the show parameter's filters and the list plugins as listeners. */
    public BillList getBillList() {
        BillList list = controlOf(LIST_KEY, BillList.class);
        if (!prepared) {
            prepared = true;
            ListShowParameter show = (ListShowParameter) parameter;
            list.setEntityId(getBillFormId());
            list.setFilterParameter(show.getListFilterParameter());
            list.addSetFilterListener(e -> {
                if (!show.getLinkQueryPkIdCollection().isEmpty()) {
                    e.getQFilters().add(new QFilter("id", "in", show.getLinkQueryPkIdCollection()));
                }
                for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
                    if (f.getValue() != null && !f.getValue().isEmpty()) {
                        e.getQFilters().add(new QFilter(f.getKey(), "in", f.getValue()));
                    }
                }
            });
            list.addHyperClickListener(e -> {
                HyperLinkClickArgs args = new HyperLinkClickArgs(e);
                for (AbstractListPlugin plugin : wired) {
                    plugin.billListHyperLinkClick(args);
                }
                if (!args.isCancel()) {
                    openBill(list, e.getRowIndex());
                }
            });
        }
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin && !wired.contains(p)) {
                AbstractListPlugin plugin = (AbstractListPlugin) p;
                wired.add(plugin);
                list.addSetFilterListener(plugin);
                list.addPackageDataListener(plugin::packageData);
                list.addCreateListDataProviderListener(plugin::beforeCreateListDataProvider);
                list.addCreateListColumnsListener(plugin::beforeCreateListColumns);
            }
        }
        return list;
    }

    /** In a lookup list, "btnok" returns the selected rows to the form that showed the list and closes it. */
    @Override
    public void clickButton(String key) {
        if ("btnok".equals(key) && ((ListShowParameter) parameter).isLookUp()) {
            returnToParentData = getSelectedRows();
            returnDataToParent(returnToParentData);
            close();
            return;
        }
        super.clickButton(key);
    }

    /** A person sets a filter panel field to these values (before the list loads or refreshes). */
    public void setFilterValue(String fieldName, Object... values) {
        controlFilters.setFilter(fieldName, new ArrayList<>(Arrays.asList(values)));
    }

    /** Loads the list once: the filter panel is set up by the plugins (their default values become filters), then the rows show. */
    public List<DynamicObject> rows() {
        if (!loaded) {
            loaded = true;
            initTree();
            initFilterPanel();
            getBillList().refresh();
        }
        return getBillList().getRows();
    }

    /** A person presses search in the filter panel: the list plugins hear it, then the list reloads. */
    public void search() {
        if (!loaded) {
            loaded = true;
            initFilterPanel();
        }
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            Map<String, List<Object>> row = new HashMap<>();
            row.put("FieldName", new ArrayList<>(Collections.singletonList(f.getKey())));
            row.put("Value", new ArrayList<>(f.getValue()));
            custom.add(row);
        }
        values.put("customfilter", custom);
        BillList list = getBillList();
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values), list.getFilterParameter());
        for (AbstractListPlugin plugin : wired) {
            plugin.filterContainerSearchClick(args);
        }
        list.refresh();
    }

    /** A person opens the selection list of a base-data field of the filter panel: the plugins add its filters. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(evt);
            }
        }
        record("filter F7 " + fieldName + " of " + refEntityId + (evt.isCancel() ? " cancelled" : ": " + evt.getQfilters() + evt.getCustomQFilters()));
        return evt;
    }

    /** A person selects the shown rows with these indexes. */
    public void selectRows(int... indexes) {
        rows();
        getBillList().selectRows(indexes);
    }

    /** A person selects the shown rows with these primary keys. */
    public void selectByPk(Object... pks) {
        rows();
        getBillList().selectByPk(pks);
    }

    @Override
    public void clickHyperLink(String field, int row) {
        rows();
        getBillList().hyperLinkClick(field, row);
    }

    // ---- IListView / ListView ----

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return LIST_KEY.equals(key) ? (T) getBillList() : super.getControl(key);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        String billFormId = getBillFormId();
        return billFormId != null ? billFormId : super.getEntityId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        rows();
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        rows();
        return getBillList().getCurrentListAllRowCollection();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        loaded = true;
        getBillList().refresh();
    }

    @Override
    public void updateView(String key) {
        if (LIST_KEY.equals(key)) {
            refresh();
        }
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** A list operation works on the selected records, loaded from the store. */
    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject record = DataStore.find(getBillFormId(), row.getPrimaryKeyValue());
            if (record != null) {
                data.add(record);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }

    /** A tree list: the tree plugins set the tree up; the group records (registry treegroup.<billFormId>) become
     *  the root's children on the "treeview" control; a focused node other than the root filters the list by group. */
    private void initTree() {
        EventObject e = new EventObject(this);
        String groupEntity = AppRegistry.get("treegroup." + getBillFormId());
        for (IFormPlugin p : getPlugins()) {
            if (!(p instanceof AbstractTreeListPlugin)) {
                continue;
            }
            AbstractTreeListPlugin plugin = (AbstractTreeListPlugin) p;
            TreeListModel tree = plugin.getTreeModel();
            plugin.initTreeToolbar(e);
            plugin.refreshNode(new RefreshNodeEvent(this, tree.getRoot().getId()));
            if (groupEntity != null) {
                Object order = tree.getQueryParas().get("order");
                for (DynamicObject group : DataStore.load(groupEntity, tree.getTreeFilter().toArray(new QFilter[0]),
                        order == null ? null : order.toString(), -1)) {
                    tree.getRoot().addChild(new TreeNode(tree.getRoot().getId(), String.valueOf(group.getPkValue()),
                            String.valueOf(group.get("name"))));
                }
                getBillList().addSetFilterListener(f -> {
                    String node = String.valueOf(tree.getCurrentNodeId());
                    if (!node.equals(tree.getRoot().getId())) {
                        f.getQFilters().add(new QFilter("group", "=", Long.valueOf(node)));
                    }
                });
            }
            TreeView treeView = controlOf("treeview", TreeView.class);
            treeView.deleteAllNodes();
            treeView.addNode(tree.getRoot());
        }
    }

    private void initFilterPanel() {
        List<FilterColumn> common = new ArrayList<>();
        // the list's common filter fields from its metadata (filtercolumns.<billFormId>=field,...)
        for (String field : AppRegistry.list("filtercolumns." + getBillFormId())) {
            if (!controlFilters.getFilters().containsKey(field)) {
                common.add(new CommonFilterColumn(field));
            }
        }
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            CommonFilterColumn column = new CommonFilterColumn(f.getKey());
            column.setDefaultValues(f.getValue());
            common.add(column);
        }
        List<FilterColumn> scheme = new ArrayList<>();
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, common, scheme), common, scheme);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        for (FilterColumn column : common) {
            controlFilters.setFilter(column.getFieldName(), column.getDefaultValues());
        }
        if (!controlFilters.getFilters().isEmpty()) {
            record("filter panel: " + controlFilters.getFilters());
        }
    }

    private void openBill(BillList list, int row) {
        DynamicObject record = list.getRows().get(row);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(record.getPkValue());
        bill.setStatus(OperationStatus.VIEW);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(bill);
    }
}
