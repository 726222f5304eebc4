/*
 * Runs a dialog where a user builds a field filter over a bill entity and hands the result back to
 * the form that opened it. When data is bound, afterBindData reads the entity number from the show
 * parameters and loads the filter grid's columns from that entity's metadata. If a saved filter
 * JSON is also passed, it is then restored into the grid. Clicking OK makes getConfig serialize
 * the grid's condition to JSON and build a readable description, then returns both to the parent;
 * Cancel only closes. beforeF7Select, registered in registerListener, narrows lookups on invoice
 * type base data.
 */
package kd.taxc.tcvat.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.tcvat.business.service.rule.BillFilterOperService;

/**
 * @desc 单据字段过滤配置
 */
public class BillFilterOperPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {

    /**
     * Custom show-parameter key holding the entity number. afterBindData and getConfig both read
     * it, so the caller must pass it for the grid to get columns.
     */
    private static final String BillFilter_entityNumber = "entityNumber";
    /**
     * Custom show-parameter key under which a previously saved filter JSON is passed in to be
     * restored.
     */
    public static final String CustParamKey_FilterJson = "sdfasdfasdfasd";
    public static final String ORGID = "orgid";
    private static final String KEY_FILTERDESCRIPTION = "filterdescription";
    /**
     * Key in the returned map for the serialized filter JSON; it holds an empty string when the
     * grid has no filter rows.
     */
    public static final String KEY_FILTER_VALUE = "filtervalue";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    private static final String Key_filtergridap = "filtergridap";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{KEY_BTNCANCEL,KEY_BTNOK});
        // The grid is registered as the F7 listener here so that beforeF7Select can narrow
        // base-data lookups made inside filter rows.
        FilterGrid filterGrid = getControl(Key_filtergridap);
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        // Without an entity number there are no columns to show, so the grid is left as it is and
        // no saved filter is restored.
        if(StringUtils.isBlank(entityNumber)){
            return;
        }
        this.initFilterCondition(entityNumber);
        String filterJson = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FilterJson);
        if(StringUtils.isBlank(filterJson)){
            return;
        }
        // Restoring runs after initFilterCondition, because that method pushes an emptied
        // condition into the grid and would otherwise overwrite the restored value.
        setDataFilter(filterJson);
    }

    /**
     * Clears the grid's rows, gives selected header fields and the items entry and its fields
     * explicit aliases, and then derives the filter columns from the aliased metadata.
     */
    private void initFilterCondition(String entityNumber ) {
        FilterGrid filterGrid = getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // Clearing the rows stops an old condition held in the grid state from carrying over;
        // setDataFilter may replace it afterwards.
        fc.getFilterRow().clear();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // The aliases below are set on this metadata object before getFilterColumns reads it. Each
        // lookup expects the named field, or the items entry, to exist on the entity.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ((DynamicProperty) entityType.getFields().get("baseinvoicetype")).setAlias("fbaseinvoicetype");
        ((DynamicProperty) entityType.getFields().get("invoicestatus")).setAlias("finvoicestatus");
        ((DynamicProperty) entityType.getFields().get("buyername")).setAlias("fbuyername");
        ((DynamicProperty) entityType.getFields().get("buyertaxno")).setAlias("fbuyertaxno");
        ((DynamicProperty) entityType.getFields().get("remark")).setAlias("fremark");
        ((DynamicProperty) entityType.getFields().get("drawer")).setAlias("fdrawer");
        ((DynamicProperty) entityType.getFields().get("issuetype")).setAlias("issuetype");
        ((EntityType) entityType.getAllEntities().get("items")).setAlias("fentryentity");
        ((DynamicProperty) ((EntityType) entityType.getAllEntities().get("items")).getFields().get("goodsname"))
                .setAlias("fgoodsname");
        ((DynamicProperty) ((EntityType) entityType.getAllEntities().get("items")).getFields().get("unit"))
                .setAlias("funit");
        ((DynamicProperty) ((EntityType) entityType.getAllEntities().get("items")).getFields().get("unitprice"))
                .setAlias("funitprice");
        ((DynamicProperty) ((EntityType) entityType.getAllEntities().get("items")).getFields().get("specification"))
                .setAlias("fspecification");
        ((DynamicProperty) ((EntityType) entityType.getAllEntities().get("items")).getFields().get("goodscode"))
                .setAlias("fgoodscode");
        ((DynamicProperty) ((EntityType) entityType.getAllEntities().get("items")).getFields().get("taxpremark"))
                .setAlias("ftaxpremark");
        // Columns are built from the aliased metadata, and their captions are adjusted by
        // BillFilterOperService.renameFieldCaption before the grid receives them.
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        BillFilterOperService.renameFieldCaption(filterColumns);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        // SetValue pushes the emptied condition, and updateView refreshes the control so that the
        // new columns appear.
        filterGrid.SetValue(fc);
        this.getView().updateView(Key_filtergridap);
    }

    /**
     * Rebuilds a FilterCondition from its JSON map form. The serializer is given both the
     * FilterCondition and SimpleFilterRow types so that nested row maps deserialize as
     * SimpleFilterRow objects.
     */
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = (Map)SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, (Object)null);
        FilterGrid filterGrid = getControl(Key_filtergridap);
        filterGrid.SetValue(filterCondition);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // These literal keys match KEY_BTNOK and KEY_BTNCANCEL and are compared ignoring case.
        if ("btnok".equalsIgnoreCase(key)) {
            returnDataToParent();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }

    /**
     * If getConfig reports a non-blank err entry, the dialog stays open and shows it. Otherwise
     * the whole map goes to the parent and the dialog closes.
     */
    private void returnDataToParent(){
        Map<String,Object> ret = this.getConfig();
        String err = (String)ret.get("err");
        if(!StringUtils.isBlank(err)) {
            getView().showMessage(ResManager.loadKDString("条件配置不完整","BillFilterOperPlugin_0","taxc-tcvat",new Object[0]),err, MessageTypes.Default);
        }else {
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }

    /**
     * Produces a map with filtervalue and filterdescription. With no rows, or a null row list,
     * both values are empty strings, so the parent can tell that no filter was set.
     */
    private Map<String,Object> getConfig(){
        FilterGrid filterGrid = getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
        if(filteList==null || filteList.isEmpty()){
            Map<String, Object> data = new HashMap<>();
            data.put(KEY_FILTER_VALUE, "");
            data.put(KEY_FILTERDESCRIPTION, "");
            return data;
        }

        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // Applies the same caption renaming as initFilterCondition, this time to the columns the
        // grid currently holds.
        BillFilterOperService.renameFieldCaption(filterColumns);

        String modelType = "DynamicFormModel";
        // Serializes the condition with a DynamicFormModel binder whose inherit flag is set. This
        // gives the map form that setDataFilter's serializer reads back when the JSON is passed in
        // again.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap = (Map)ser.serializeToMap(filterCondition, (Object)null);
        String filterJson = SerializationUtils.toJsonString(filterConditionMap);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // The builder gets a user service and a time service before buildFilter(false); the text
        // of the resulting filter object becomes the description.
        FilterBuilder filterBuilder = new FilterBuilder(type,filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        String desc = filterBuilder.getFilterObject().getFilter();

        Map<String, Object> data = new HashMap<>();
        data.put(KEY_FILTER_VALUE, filterJson);
        // The localized entry prefix is removed from the description. replaceAll treats it as a
        // regular expression, so its dot matches any single character.
        data.put(KEY_FILTERDESCRIPTION, desc.replaceAll(ResManager.loadKDString("单据体.","BillFilterOperPlugin_1","taxc-tcvat",new Object[0]),""));
        return data;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // Only lookups against bd_invoicetype are narrowed, to records whose number is 2, 4 or 27;
        // other referenced entities keep their default lists.
        if("bd_invoicetype".equals(beforeFilterF7SelectEvent.getRefEntityId()) ){
            QFilter q = new QFilter("number", "in", Arrays.asList("2","4","27"));
            beforeFilterF7SelectEvent.addCustomQFilter(q);
        }
    }
}
