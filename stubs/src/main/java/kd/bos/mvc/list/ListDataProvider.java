// Stand-in for the platform's ListDataProvider: loads the rows of a list's entity from the store with its filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderByExpr;
    private ListUserOption listUserOption = new ListUserOption();
    private final QueryResult queryResult = new QueryResult();
    private List<String> listFields = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The fields the list's columns show (paths such as org.name or entryentity.amount). */
    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    // Rows start..start+limit of the entity's records that match the filters, in order (limit <= 0: all, up to the option's maximum).
    // When a column shows an entry field, a row is an entry line: its fields flat by path ("id", "entryentity.amount").
    public DynamicObjectCollection getData(int start, int limit) {
        boolean entryRows = entityId != null && listFields.stream().anyMatch(f -> f.contains(".") && EntityMetadataCache
                .getDataEntityType(entityId).getProperty(f.substring(0, f.indexOf('.'))) instanceof DynamicCollectionProperty);
        DynamicObjectCollection entryLines = entryRows ? QueryServiceHelper.query(entityId, "id," + String.join(",", listFields),
                filters.toArray(new QFilter[0]), orderByExpr, listUserOption.getMaxReturnData()) : null;
        List<DynamicObject> all = entityId == null ? new ArrayList<>() : entryRows ? entryLines
                : DataStore.load(entityId, filters.toArray(new QFilter[0]), orderByExpr, listUserOption.getMaxReturnData());
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        DynamicObjectCollection rows = new DynamicObjectCollection(entityId == null ? null : entryRows
                ? entryLines.getDynamicObjectType() : EntityMetadataCache.getDataEntityType(entityId), null, all.subList(from, to));
        queryResult.setCollection(rows);
        queryResult.setDataCount(all.size());
        return rows;
    }
}
