// Stand-in for the platform's ReportList: runs the report's data plugin (registry key report.<formId>) on the
// query parameter and shows the rows of the DataSet; a person selects rows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.AppRegistry;
import kd.bos.host.HostFormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends Control implements IReportListModel {

    private final EntryState entryState = new EntryState();
    private ReportQueryParam queryParam = new ReportQueryParam();
    private final List<DynamicObject> rows = new ArrayList<>();
    private boolean initialized;

    public ReportList() {
    }

    public ReportList(String key) {
        super(key);
    }

    // A person sets the filter panel and presses search: on the first search the report plugins set the panel up
    // (their default values fill the empty items), then they hear the search, then the query runs.
    public void search() {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        if (view instanceof HostFormView) {
            for (IFormPlugin p : ((HostFormView) view).getPlugins()) {
                if (p instanceof AbstractReportFormPlugin) {
                    plugins.add((AbstractReportFormPlugin) p);
                }
            }
        }
        FilterInfo filter = queryParam.getFilter();
        if (!initialized) {
            initialized = true;
            List<FilterColumn> columns = new ArrayList<>();
            for (FilterItemInfo item : filter.getFilterItems()) {
                CommonFilterColumn column = new CommonFilterColumn(item.getPropName());
                if (item.getValue() instanceof List) {
                    column.setDefaultValues((List<?>) item.getValue());
                } else if (item.getValue() != null) {
                    column.setDefaultValues(item.getValue());
                }
                columns.add(column);
            }
            FilterContainerInitEvent init = new FilterContainerInitEvent(this, columns, new ArrayList<>());
            for (AbstractReportFormPlugin p : plugins) {
                p.filterContainerInit(init, queryParam);
            }
            List<FilterItemInfo> items = new ArrayList<>(filter.getFilterItems());
            filter.getFilterItems().clear();
            for (int i = 0; i < columns.size(); i++) {
                List<Object> values = columns.get(i).getDefaultValues();
                Object value = values.isEmpty() ? null : values.size() == 1 ? values.get(0) : values;
                filter.addFilterItem(columns.get(i).getFieldName(), value, items.get(i).getCompareType());
            }
        }
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (FilterItemInfo item : filter.getFilterItems()) {
            Map<String, List<Object>> row = new HashMap<>();
            row.put("FieldName", new ArrayList<>(Collections.singletonList(item.getPropName())));
            row.put("Value", item.getValue() instanceof List ? new ArrayList<>((List<?>) item.getValue())
                    : new ArrayList<>(Collections.singletonList(item.getValue())));
            custom.add(row);
        }
        values.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values), new FilterParameter());
        for (AbstractReportFormPlugin p : plugins) {
            p.filterContainerSearchClick(args);
        }
        show("filter", filter);
        submitSearch();
    }

    // A person opens the selection list of a base-data field of the filter panel: the plugins add its filters.
    public BeforeFilterF7SelectEvent filterF7(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        if (view instanceof HostFormView) {
            for (IFormPlugin p : ((HostFormView) view).getPlugins()) {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).filterContainerBeforeF7Select(evt);
                }
            }
        }
        show("filterF7 " + fieldName, evt.isCancel() ? "cancelled" : evt.getQfilters() + "" + evt.getCustomQFilters());
        return evt;
    }

    // Runs the query: the report plugins may refuse it; the data plugin's DataSet rows become the shown rows
    // (typed by the report form's entity, so its base-data columns read as records).
    public void submitSearch() {
        if (view instanceof HostFormView) {
            for (IFormPlugin p : ((HostFormView) view).getPlugins()) {
                if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                    return;
                }
            }
        }
        String className = view == null ? null : AppRegistry.get("report." + view.getFormId());
        rows.clear();
        clearSelection();
        if (className != null) {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) AppRegistry.newInstance(className);
            DataSet data;
            try {
                data = plugin.query(queryParam, null);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(view.getFormId());
            String[] names = data.getRowMeta().getFieldNames();
            for (Row r : data) {
                DynamicObject row = new DynamicObject(type);
                for (String name : names) {
                    row.set(name, r.get(name));
                }
                rows.add(row);
            }
        }
        List<Object> shown = new ArrayList<>();
        for (DynamicObject r : rows) {
            shown.add(r.getValueMap());
        }
        show("rows", shown);
    }

    public IReportListModel getReportModel() {
        return this;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    // Report rows are numbered from 1, as the report's selections are.
    @Override
    public DynamicObject getRowData(int row) {
        return rows.get(row - 1);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void selectRows(int[] selectRows, int focusRow) {
        entryState.setSelectedRows(selectRows);
        entryState.setFocusRow(focusRow);
        show("selected", Arrays.toString(selectRows));
    }

    public void clearSelection() {
        entryState.setSelectedRows(new int[0]);
        entryState.setFocusRow(-1);
    }
}
