/*
 * Sets up a bill list that drills down from a draft amount to the source records behind it.
 * initialize points the list at the entity named in the custom parameters. When a nonzero
 * datasourceid is given, it builds date, partial-prepay, org and mapping filters, turns them into
 * matching detail ids through an invoice query or a default strategy, and limits the list with an
 * "in" filter on those ids. In that case it also registers createListColumns, which replaces the
 * default columns with a sequence column plus one column per field configured on the datasource,
 * with the amount column highlighted. registerListener attaches the data-provider and row-sort
 * listeners.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.DefaultStraegy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.InvoiceContext;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.collections4.CollectionUtils;

public class DraftAmountDetailFormPlugin extends AbstractFormPlugin implements CreateListColumnsListener, CreateListDataProviderListener, Consumer<ListRowSortEvent> {

    private static final Log logger = LogFactory.getLog(DraftAmountDetailFormPlugin.class);

    /**
     * One RuleService instance handles the rule lookup, date filtering, the id-field choice and
     * the datasource field query for this form.
     */
    private RuleService ruleService = new RuleService();

    /**
     * These are the taxpayer types for which simVatInvoiceHandler applies the jzjt strategy.
     */
    private final Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr","zzsybnsr_hz_zjg","zzsybnsr_ybhz","zzsybnsr_yz_zjg");

    @Override
    public void initialize() {
        super.initialize();
        BillList billlistap = this.getControl("billlistap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 自定义数据源表
        String entryName = (String) customParams.get("entityname");
        // 自定义数据源ID
        String entryId = (String) customParams.get("entityid");
        // The list shows the entity named by entityname. entityid is used only later, as the id of
        // the table object passed to the invoice query.
        billlistap.setEntityId(entryName);
        String serialno = (String) customParams.get("serialno");
        String draftEntry = (String) customParams.get("draftEntry");
        String ruleEntry = (String) customParams.get("ruleEntry");
        String conditionjson = (String)customParams.get("conditionjson");
        String startDate = (String) customParams.get("startDate");
        String endDate = (String) customParams.get("endDate");
        String fieldName = (String) customParams.get("fieldName");
        String amountName = (String) customParams.get("amountName");
        String taxperiod = (String) customParams.get("taxperiod");
        // A missing differenceinvoice parameter counts as false.
        Boolean differenceInvoice = null != customParams.get("differenceinvoice") ? (Boolean) customParams.get("differenceinvoice") : Boolean.FALSE;
        String taxPayerType = (String) customParams.get("taxPayerType");
        // With no taxperiod parameter, startDate is used instead. It is parsed with the yyyy-MM
        // pattern to get the month bounds below.
        taxperiod = taxperiod != null ? taxperiod : startDate;
        // 构建过滤条件
        List<QFilter> filterList = new ArrayList<>();
        // 时间
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Long datasourceid = (Long) customParams.get("datasourceid");
        // All filtering, and the column listener, depend on a non-null, nonzero datasourceid;
        // without it no id restriction is added to the list.
        if (datasourceid != null && datasourceid != 0) {
            Map<String, String> fieldMap = RuleConfigUtils.get(datasourceid);
            addDateFilter(fieldMap, firstDateOfMonth, lastDateOfMonth, filterList);
            // The rule is looked up by serial number within ruleEntry and draftEntry. taxRate
            // stays null unless the rule exists and has a taxrate property.
            DynamicObject ruleObj = ruleService.queryRuleBySerialNo(ruleEntry, draftEntry, serialno);
            String taxRate = null;
            if (ruleObj != null && ruleObj.containsProperty("taxrate")) {
                taxRate = ruleObj.getString("taxrate");
            }
            // 部分预缴汇总规则的预缴申报单据追加默认过滤
            if(ruleService.isPatialPerpayRuleSumEntry(draftEntry)&&"tcvat_prepay_declare_bill".equals(entryName))
            {
            	String perpreprojectnumber = (String)customParams.get("perpreprojectnumber");
            	RuleSettingUtils.addPartialPerpayDefaultFilter(filterList, perpreprojectnumber);
            }
            // 机构过滤字段
            addOrgFilter(fieldMap, datasourceid, start, end, filterList);
            // 数据处理 根据规则过滤
            List<Long> detailIds;
            //默认为id字段
            String filterIdName = "id";
            // This is the invoice path: the special-invoice amount or tax fields on the VAT
            // invoice or vehicle invoice entities. Every other case goes through the default
            // strategy.
            if (Arrays.asList("specialinvoiceamount", "specialtaxamount").contains(fieldName)
                    && Arrays.asList("sim_vatinvoice", "sim_vatinvoice_vehicles").contains(entryName)
                    ) {
                    // 发票税率，去掉百分号
                    taxRate = NewRuleSettingUtils.trimTaxRate(taxRate);
                    // After trimming, the rate text loses its percent sign and is divided by 100,
                    // so "13%" becomes 0.13 and is matched against items.taxrate.
                    BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(new BigDecimal("100"));
                    InvoiceTaskUtils.setRateFilter(filterList,
                            "items.taxrate", rate, differenceInvoice,
                            entryName);
                    // This builds an in-memory rule with one invoiceentity row. table12 carries
                    // the entity name and entity id, and invoiceconditionjson carries the
                    // condition JSON, so queryInvoiceOutPutList can read them as it would from a
                    // stored rule.
                    DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(ruleEntry);
                    DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("invoiceentity");
                    DynamicObject setting = entryentity.addNew();
                    DynamicObjectType dynamicObjectType = new DynamicObjectType();
                    DynamicObject tableObject = new DynamicObject(dynamicObjectType);
                    if(!tableObject.getDynamicObjectType().getProperties().containsKey("name")){
                        DynamicSimpleProperty property = new DynamicSimpleProperty("name", String.class, "");
                        tableObject.getDynamicObjectType().getProperties().add(property);
                        tableObject.set("name",entryName);
                        DynamicSimpleProperty idProperty =  new DynamicSimpleProperty("id", String.class, "");
                        tableObject.getDynamicObjectType().getProperties().add(idProperty);
                        tableObject.set("id",entryId);
                    }
                    setting.set("table12",tableObject);
                    setting.set("invoiceconditionjson",conditionjson);
                    DynamicObjectCollection invoiceOutputList = InvoiceTaskUtils.queryInvoiceOutPutList(
                            filterList, taxPayerType,
                            setting,filterIdName,null != ruleObj ? ruleObj.getString("jzjt") : "",customParams);
                    // The output rows yield item-level ids through itemid. For sim_vatinvoice the
                    // list filter therefore switches to items.id, and the rows first pass through
                    // simVatInvoiceHandler.
                    detailIds = invoiceOutputList.stream().map(o -> o.getLong("itemid")).collect(Collectors.toList());
                    if ("sim_vatinvoice".equals(entryName)){
                        filterIdName = "items.id";
                        DynamicObjectCollection detailCollection = simVatInvoiceHandler(entryId, entryName, ruleEntry, taxPayerType, "itemid", ruleObj, invoiceOutputList);
                        detailIds = detailCollection.stream().map(ids -> ids.getLong("itemid")).collect(Collectors.toList());
                    }
            } else {
                    // On the default path the id field comes from getBillListIdName and is passed
                    // twice to the strategy. The same field then reads the ids and filters the
                    // list.
                    InvoiceContext context = new InvoiceContext(new DefaultStraegy());

                    // id 字段，默认id，特殊的区分
                    filterIdName = ruleService.getBillListIdName(amountName, entryName);

                    DynamicObjectCollection detailCollection = context.executeStrategy(ruleObj, filterList,
                            taxRate, filterIdName, filterIdName,customParams);
                    String finalFilterIdName = filterIdName;
                    detailIds = detailCollection.stream().map(id -> id.getLong(finalFilterIdName)).collect(Collectors.toList());
            }
            FilterParameter filterParameter = billlistap.getFilterParameter();
            // This is the final restriction: the list shows only records whose id field is among
            // detailIds.
            filterParameter.getQFilters().add(new QFilter(filterIdName, "in", detailIds));
            billlistap.addCreateListColumnsListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addListRowSortListeners(this);

    }

    /**
     * Returns the input collection unchanged unless all four conditions hold: the entity is
     * sim_vatinvoice, ruleEntry is tcvat_rule_income, the taxpayer type is in TEMPLATETYPE and
     * entryId equals the fixed id. Only then does jzjtStrategy run, keyed by itemid and
     * subinvoiceid, with the rule's jzjt, or an empty string when there is no rule.
     */
    public DynamicObjectCollection simVatInvoiceHandler(String entryId, String entryName, String ruleEntry, String taxPayerType, String filterIdName, DynamicObject ruleObj, DynamicObjectCollection detailCollection) {
        if (entryName.equals("sim_vatinvoice") && "tcvat_rule_income".equals(ruleEntry) &&
                TEMPLATETYPE.contains(taxPayerType)&& "1835580761286481920".equals(entryId)){
            detailCollection = InvoiceTaskUtils.jzjtStrategy(
                    detailCollection, filterIdName,
                    "subinvoiceid", null != ruleObj ? ruleObj.getString("jzjt") : "");
        }
        return detailCollection;
    }

    /**
     * The date field is the datasource mapping's datastate entry. The actual filter is built by
     * RuleService from the entity type, the start date and the month bounds.
     */
    private void addDateFilter(Map<String, String> fieldMap, Date firstDateOfMonth, Date lastDateOfMonth, List<QFilter> filterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String entityType = (String) customParams.get("entityType");
        String startDate = (String) customParams.get("startDate");
        String dataField = fieldMap.get("datastate");
        ruleService.setDateFilter(dataField, entityType, entryName, startDate, firstDateOfMonth, lastDateOfMonth, filterList);
    }

    private void addOrgFilter(Map<String, String> fieldMap, Long datasourceid, Date start, Date end, List<QFilter> filterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String orgid = (String) customParams.get("orgid");
        String startDate = (String) customParams.get("startDate");
        String endDate = (String) customParams.get("endDate");
        String taxperiod = (String) customParams.get("taxperiod");
        String draftEntry = (String) customParams.get("draftEntry");
        taxperiod = taxperiod != null ? taxperiod : startDate;

        // 构建取数模型，附带机构及组织关系
        TcvatEngineModel model = new TcvatEngineModel(orgid, startDate, endDate);
        model.addCustom("taxorg",orgid);
        model.addCustom("draftEntry",draftEntry);
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(
                Collections.singletonList(Long.parseLong(orgid)), start, end);
        model.addCustom("OrgRelationMap",orgRelationMap);

        // 机构 默认区间
        NewRuleSettingUtils.setFilter(null, fieldMap, model, filterList, taxperiod, entryName);
        // The month bounds come from taxperiod again, for the datasource's own effective-date
        // mapping filter.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // 数据源自定义生效日期过滤条件
        QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(
                DeclareTaxType.ZZS.getBaseTaxId(), datasourceid, Collections.singletonList(Long.valueOf(model.getOrgId())), firstDayOfMonth, lastDayOfMonth
        );
        // The mapping filter is added only when the service returns one for this datasource and
        // org.
        if (mappingQfilter != null) {
            filterList.add(mappingQfilter);
        }
    }


    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //取出数据源ID判断查询选项
        Long datasourceid = (Long) customParams.get("datasourceid");
        // Columns are rebuilt only under the same datasourceid condition as initialize. The
        // defaults are cleared only when the datasource has configured fields; otherwise a tip is
        // shown and the default columns stay.
        if (datasourceid != null && datasourceid != 0) {
            String amountName = (String) customParams.get("amountName");
            DynamicObjectCollection dataSource = ruleService.queryCustomSourceById(datasourceid);
            if (CollectionUtils.isNotEmpty(dataSource)) {
                args.getListColumns().clear();

                // The sequence column always comes first, ahead of the configured fields.
                ListColumn seqColumn = new ListColumn();
                seqColumn.setKey("seq");
                seqColumn.setListFieldKey("fseq");
                seqColumn.setUserConfigColumnSettings(null);
                seqColumn.setSeqColumnType("EntitySeq");
                seqColumn.setCaption(new LocaleString(ResManager.loadKDString("序号","DraftAmountDetailFormPlugin_1","taxc-tcvat", new Object[0])));
                args.getListColumns().add(seqColumn);


                for (DynamicObject object : dataSource) {
                    // 子字段名称
                    String fieldName = object.getString("fieldname");
                    // 子数据源表名称
                    String entityname = object.getString("entityname");
                    MainEntityType det = MetadataServiceHelper.getDataEntityType(entityname);
                    //总账数据表特殊处理
                    if ("gl_balance".equals(entityname)&&"period.begindate".equals(fieldName)) {
                        fieldName="period";
                    }
                    ListColumn column = new ListColumn();
                    DynamicProperty property = (DynamicProperty) det.getAllFields().get(fieldName);
                    // Fields that exist in the entity metadata but have a blank alias are skipped.
                    // Fields missing from the metadata still get a plain column.
                    if(property != null && StringUtils.isBlank(property.getAlias())){
                        continue;
                    }
                    // The column type follows the property type, and decimal columns show zeros. A
                    // base-data field key gets the referenced entity's name property appended, so
                    // customer becomes customer.name when that property is name.
                    if(property instanceof DecimalProp){
                        column = new DecimalListColumn();
                        ((DecimalListColumn)column).setZeroShow(true);
                    }else if(property instanceof FlexProp){
                        column = new FlexListColumn();
                    }else if(property instanceof BasedataProp){
                        // 基础资料
                        fieldName += "."+((BasedataEntityType)MetadataServiceHelper.getDataEntityType(((BasedataProp)property).getBaseEntityId())).getNameProperty();
                    }

                    column.setCaption(new LocaleString(object.getString("bizsubname")));
                    column.setKey(fieldName);
                    column.setListFieldKey(fieldName);

                    // The configured amount column is highlighted. For gl_balance with an
                    // amountName starting with "begin", the matching end column is highlighted
                    // too, so amountName beginamount also highlights endamount.
                    boolean mark = "gl_balance".equals(entityname) && StringUtils.startsWith(amountName, "begin");
                    if (StringUtils.equals(fieldName, amountName) || (mark && amountName.replace("begin", "end").equals(fieldName))) {
                        column.setBackColor("#DCFAE4");
                    }
                    // Each column's context lists only its own field key.
                    column.setContext(new ListColumnContext(Collections.singletonList(fieldName), false));
                    column.setUserConfigColumnSettings(null);
                    args.getListColumns().add(column);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前规则的数据源未配置下钻展示字段，如需下钻展示明细请在自定义数据源中进行配置","DraftAmountDetailFormPlugin_2","taxc-tcvat", new Object[0]));
            }
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

    @Override
    public void accept(ListRowSortEvent evt) {
        evt.getSource();
    }
}
