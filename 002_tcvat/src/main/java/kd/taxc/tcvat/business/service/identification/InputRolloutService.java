/*
 * Supports the input-invoice tax rollout register: static helpers drive the marking screens and
 * instance methods build the report data. initialize filters a bill list of register rows and
 * hooks packageData to format the sign rule column. submitUodoSignClick undoes marks by updating
 * the selected rows and saving offsetting copies of them. getDynamicObject and
 * convertConsumerTypeToRolloutType prepare values for new register records. For the report,
 * buildFilterList splits report filters into main and sub lists, and collectDateSet queries both
 * invoice entities with them. getSubDataSet then adds each invoice's marked and available tax and
 * filters by mark status, and getSumDataSetByAlgo appends a total row.
 */
package kd.taxc.tcvat.business.service.identification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * Holds no instance state; the instance methods share only the static tables below and name their
 * Algo data sets after this class.
 */
public class InputRolloutService {

    private static Log logger = LogFactory.getLog(InputRolloutService.class);

    /**
     * buildFilterList routes a filter to the main list when its property name passes
     * String.contains on this text, so a name matches wherever it occurs inside it.
     */
    private static String INVOICE_QUERY_FIELDS = "invoicecode,invoiceno,authenticateflag,taxperiod,salername,totalamount,invoiceamount, taxamount, effectivetaxamount";
    private static final String INPUT_INVOICE_ROLLOUT_TABLE_NAME = "tcvat_rollout_register";
    /**
     * Columns of every data set built here; DATATYPES gives the type at the same index, and each
     * Object[] row in getSubDataSet and getSumDataSetByAlgo supplies 15 values in this order, so
     * the three must change together.
     */
    private static String[] FIELDS = {"id", "org", "type", "invoicecode", "invoiceno", "authenticateflag", "taxperiod", "salername", "goodsname",
            "totalamount", "invoiceamount", "taxamount", "effectivetaxamount", "avaliabletaxamount", "signedtaxamount"};
    private static DataType[] DATATYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};
    /**
     * Columns totalled for the appended total row; id is summed as well, but the total row writes
     * its own id of 0 instead of that sum.
     */
    private static String[] SUM_FIELDS = {"id", "totalamount", "invoiceamount", "taxamount", "effectivetaxamount", "avaliabletaxamount", "signedtaxamount"};

    /**
     * collectDateSet iterates this in insertion order and reads only the values, the entity names
     * to query; the keys are not read in this class.
     */
    private static final Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap<>();
    /**
     * Select list per queried entity, looked up by the same entity name; both lists are identical,
     * so the two queried data sets have matching columns for the union in collectDateSet.
     */
    private static final Map<String, String> FILTER_MAP = new HashMap<>();

    private static final String TAXPERIOD = "taxperiod"; // 所属期
    private static final String ROLLOUT_TAXPERIOD = "rollouttaxperiod"; // 转出所属期
    private static final String EFFECTIVE_AMOUNT = "effectivetaxamount";//可用的认证发票税额=认证发票税额-已全部抵扣减额
    private static final String AVALIABLE_AMOUNT = "avaliabletaxamount";//待转出的认证发票税额=认证发票税额-待转出认证发票税额-已转出认证发票税额
    private static final String ENTITY_NAME = "tcvat_rollout_register";
    private static final String INVOICE_NO = "invoiceno";
    private static final String INVOICE_ID = "invoicepkid";
    private static final String INVOICE_CODE = "invoicecode";
    private static final String ORG_ID = "org";
    private static final String INVOICE_TYPE = "invoicetype";
    private static final String BASE_INVOICETYPE = "baseinvoicetype";
    private static final String BILL_NO = "billno";
    private static final String BILL_STATUS = "billstatus";
    private static final String IS_VOUCHER = "isvoucher";


    static {
        INVOICE_TYPE_MAP.put("4", "tdm_invoice_input");
        INVOICE_TYPE_MAP.put("15", "tdm_input_transit_inv");

        FILTER_MAP.put("tdm_invoice_input", "id, org,baseinvoicetype,invoicecode,invoiceno," +
                "authenticateflag,taxperiod,salername,totalamount," +
                "invoiceamount, taxamount, effectivetaxamount");
        FILTER_MAP.put("tdm_input_transit_inv", "id, org,baseinvoicetype,invoicecode,invoiceno," +
                "authenticateflag,taxperiod,salername,totalamount," +
                "invoiceamount, taxamount, effectivetaxamount");
    }

    /**
     * Configures a bill list of register rows whose invoicePkid field is in the form's
     * invoicePkIdList custom parameter and whose type compares to 1 by compareType. Rows are shown
     * newest first and every cell passes through packageData.
     */
    public static void initialize(String invoicePkid, String compareType, String signtype, IFormView getView, BillList billlist) {
        List<String> invoicepkid = (List<String>) getView.getFormShowParameter().getCustomParam("invoicePkIdList");
        String source = (String) getView.getFormShowParameter().getCustomParam("source");
        // With no source or source signdetail the list is only for viewing, so btnok is hidden and
        // no sign filters apply.
        if (StringUtils.isBlank(source) || "signdetail".equals(source)) {
            QFilter qFilter = new QFilter(invoicePkid, "in", invoicepkid);
            QFilter dataTypeFilter = new QFilter("type", compareType, "1");
            billlist.setFilter(qFilter.and(dataTypeFilter));
            getView.setVisible(Boolean.FALSE, "btnok");
        } else {
            // Any other source narrows to rows of the requested signtype whose signstatus is 1.
            QFilter qFilter = new QFilter(invoicePkid, "in", invoicepkid);
            QFilter signtype1 = new QFilter("signtype", "=", signtype);
            QFilter signstatus1 = new QFilter("signstatus", "=", "1");
            QFilter dataTypeFilter = new QFilter("type", compareType, "1");
            billlist.setFilter(qFilter.and(signtype1).and(signstatus1).and(dataTypeFilter));
        }
        billlist.setOrderBy("createtime desc");
        // The listener captures getView so packageData can hide the signrate column while
        // formatting cells.
        billlist.addPackageDataListener(event -> packageData(event, getView));
    }

    /**
     * Formats only the signrule cell; every other column keeps the value the list renders.
     */
    public static void packageData(PackageDataEvent e,IFormView getView) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject d = e.getRowData();
        if (columnDesc.getKey().equals("signrule")) {
            // Rounds the rate to two decimals half up, so a signrate of 12.345 shows as 12.35.
            String signrate = d.getBigDecimal("signrate").setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            getView.setVisible(Boolean.FALSE,"signrate");
            // Only rule 2 gets the proportion text; the %% in the pattern prints a literal percent
            // sign after the rate, as in 12.35%, while other rules keep their default display.
            if ("2".equals(d.getString("signrule"))) {
                e.setFormatValue(String.format(ResManager.loadKDString("按%s%%比例标识", "InputRolloutService_0", "taxc-tcvat", new Object[0]), signrate));
            }
        }
    }

    /**
     * Undoes marks on the selected register rows. Each loaded row gets signstatus 2, and a new row
     * of the same entity copies it, points back to it through signcoid and carries the negated
     * currentsigntaxamount. A row marked 300.00 thus gains an offsetting -300.00 entry. The form
     * closes only when the final save reports success.
     */
    public static void submitUodoSignClick(IFormView getView, BillList billlist, String entityName) {
        logger.info("start InputRolloutService.submitUodoSignClick");
        long start = System.currentTimeMillis();
        ListSelectedRowCollection list = billlist.getSelectedRows();
        OperationResult operationResult = null;
        // Nothing selected ends here with an error notice and no save.
        if (list == null || list.isEmpty()) {
            getView.showErrorNotification(ResManager.loadKDString("请先选择需要取消标记的记录", "InputRolloutService_1", "taxc-tcvat", new Object[0]));
            return;
        }
        //创建对象
        MainEntityType detailEntityType = EntityMetadataCache.getDataEntityType(entityName);
        //得到对象id
        List<Long> idList = new ArrayList<>();
        // Primary keys go through Long.parseLong, so each selected key must be numeric text.
        for (ListSelectedRow selectedRow : list) {
            String pkId = selectedRow.getPrimaryKeyValue().toString();
            idList.add(Long.parseLong(pkId));
        }
        //拼问句，查询源对象
        QFilter idFilter = new QFilter("id", "in", idList);
        // Loads every field of the selected rows so the copies below can take any of them.
        String allFields = MetadataUtil.getAllFieldToQuery(entityName);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, allFields, new QFilter[]{idFilter});
        // Maps each system invoice type id to its number; the offset rows take their invoicetype
        // from it.
        DynamicObject[] invoiceTypeDynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number",
                new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, String> invoiceTypeMap = Arrays.stream(invoiceTypeDynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        if (dynamicObjects.length > 0) {
            List<DynamicObject> insertDynamicObjects = new ArrayList(dynamicObjects.length);
            for (DynamicObject obj : dynamicObjects) {
                // The original is marked as undone before its offset copy is built, and both are
                // saved below.
                obj.set("signstatus", "2");
                obj.set("modifytime", new Date());
                obj.set("modifier", RequestContext.get().getUserId());
                //创建对象并赋值
                DynamicObject dObj = new DynamicObject(detailEntityType);
                dObj.set("org", obj.get("org"));
                dObj.set("taxperiod", obj.get("taxperiod"));
                // taxperiod is expected in year-month text; appending -01 yields a full date on
                // the first of that month, which becomes the deduct period.
                dObj.set("deductperiod", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(obj.get("taxperiod") + "-01")));
                dObj.set("avaliabletaxamount", obj.get("avaliabletaxamount"));
                dObj.set("signedtaxamount", obj.get("signedtaxamount"));
                // A base invoice type outside the system list gives a null invoicetype here.
                dObj.set("invoicetype", invoiceTypeMap.get(obj.getDynamicObject("baseinvoicetype").getString("id")));
                dObj.set("baseinvoicetype", obj.get("baseinvoicetype"));
                dObj.set("consumertype", obj.get("consumertype"));
                dObj.set("remark", obj.get("remark"));
                dObj.set("invoicepkid", obj.get("invoicepkid"));
                dObj.set("signrate", obj.get("signrate"));
                dObj.set("invoicecode", obj.get("invoicecode"));
                dObj.set("invoiceno", obj.get("invoiceno"));
                dObj.set("taxamount", obj.get("taxamount"));
                dObj.set("effectivetaxamount", obj.get("effectivetaxamount"));
                dObj.set("signrule", obj.get("signrule"));
                dObj.set("createtime", new Date());
                dObj.set("creator", RequestContext.get().getUserId());
                dObj.set("modifytime", new Date());
                dObj.set("modifier", RequestContext.get().getUserId());
                dObj.set("signcoid", obj.get("id"));

                // Negating makes the new row's amount the exact opposite of the original's, e.g.
                // 125.50 becomes -125.50.
                dObj.set("currentsigntaxamount", obj.getBigDecimal("currentsigntaxamount").multiply(new BigDecimal(-1)));
                dObj.set("signtype", "2");
                dObj.set("signstatus", "2");
                dObj.set("rolloutid", obj.get("rolloutid"));
                dObj.set("type", obj.get("type"));
                dObj.set("rollouttype", obj.getString("rollouttype"));
                insertDynamicObjects.add(dObj);
            }
            // Originals are saved first; if that save fails the offset rows are never written and
            // the failed result is what gets shown.
            operationResult = OperationServiceHelper.executeOperate("save", entityName, dynamicObjects, OperateOption.create());
            if (operationResult.isSuccess()) {
                operationResult = OperationServiceHelper.executeOperate("save", entityName, insertDynamicObjects.toArray(new DynamicObject[insertDynamicObjects.size()]),
                        OperateOption.create());
            }
        }
        logger.info("InputRolloutService.submitUodoSignClick,耗时:{}", System.currentTimeMillis() - start);
        // operationResult stays null when none of the selected ids loaded a row, which sends
        // control to the else branch.
        if (null != operationResult && operationResult.isSuccess()) {
            getView.showSuccessNotification(ResManager.loadKDString("保存成功", "InputRolloutService_2", "taxc-tcvat", new Object[0]));
            getView.close();
        } else {
            getView.showOperationResult(operationResult);
        }
        logger.info("end InputRolloutService.submitUodoSignClick,耗时:{}", System.currentTimeMillis() - start);
    }


    /**
     * Builds, without saving, a new rollout register record from a detail row. A fresh long id
     * also serves as billno, and fixed statuses are set: billstatus C, registerstatus and
     * registertype 1, apportionstatus 2, apportiontype 1. baseinvoicetype comes from
     * invoiceTypeMap keyed by the detail's invoicetype string and registercoshareid from
     * registerIdMap keyed by its invoicepkid; a missing key leaves that field null.
     */
    public static DynamicObject getDynamicObject(MainEntityType detailEntityType, String radiogroupfield, BigDecimal percent,
                                                  String consumerType, Date rolloutTaxPeriodDate, String rolloutTaxPeriod,
                                                 RequestContext context, Map<String, String> registerIdMap, DynamicObject detail,String rolltype,
                                                  Map<String, String> invoiceTypeMap, Object remark){
        DynamicObject another = new DynamicObject(detailEntityType);
        Long id = DBUtils.getLongId(ENTITY_NAME);
        another.set("id", id);
        another.set(BILL_NO, id);
        another.set(BILL_STATUS, "C");
        another.set(IS_VOUCHER, Boolean.FALSE);
        another.set(ORG_ID, detail.getString("org"));
        another.set(INVOICE_TYPE, detail.getString("invoicetype"));
        // invoiceTypeMap is keyed by the detail's invoicetype text, not by an id, so the caller
        // must build it that way.
        another.set(BASE_INVOICETYPE, invoiceTypeMap.get(detail.getString("invoicetype")));

        another.set(INVOICE_CODE, detail.getString("invoicecode"));
        another.set(INVOICE_NO, detail.getString("invoiceno"));
        another.set("invoicepkid", detail.getString("invoicepkid"));
        another.set(TAXPERIOD, detail.getString("taxperiod"));


        another.set("effectivetaxamount", detail.get("effectivetaxamount"));
        another.set("avaliabletaxamount", detail.get("avaliabletaxamount"));
        another.set("currentregistertaxamount", detail.get("currentregistertaxamount"));
        another.set("registeredtaxamount", detail.get("registeredtaxamount"));
        //进项使用转出过后的消费类型
        another.set("consumertype", consumerType);

        another.set("rollouttype", rolltype);
        another.set("remark", remark);
        //标识规则
        another.set("registerrule", radiogroupfield);
        //标识比例
        another.set("rolloutrate", percent);
        //登记方式
        another.set("invoiceregistertype", detail.getString("invoiceregistertype"));
        another.set("registerstatus", "1");
        another.set("registertype", "1");
        //转出所属期
        another.set(ROLLOUT_TAXPERIOD, rolloutTaxPeriod);
        another.set("rolloutperiod", rolloutTaxPeriodDate);

        another.set("createtime", new Date());
        another.set("creator", context.getUserId());
        another.set("modifier", context.getUserId());
        another.set("modifytime", new Date());
        // summaryflag 0 differs from the summaryflag 1 condition that getSubDataSet adds when it
        // loads register rows to sum marked amounts.
        another.set("summaryflag", "0");

        another.set("rollouttaxamount", detail.get("rollouttaxamount"));
        another.set("apportionstatus", "2");
        another.set("apportiontype", "1");
        another.set("apportioncreatetime", new Date());
        // Links the new record to a register entry chosen by invoice key; the caller decides what
        // registerIdMap holds.
        another.set("registercoshareid", registerIdMap.get(detail.getString("invoicepkid")));
        return another;
    }

    /**
     * Blank consumer type gives null; any type other than 7 is returned unchanged; type 7 is
     * resolved from the radio value, 4 to 1, 5 to 4 and 6 to 7. For example ("7", "5") gives "4",
     * ("3", anything) gives "3", and ("7", "9") gives null. A radio value that is not a String
     * also gives null, since equals on a String literal only matches a String.
     */
    public static String convertConsumerTypeToRolloutType(String consumerType, Object consumerRadioGroupValue) {
        String rolloutType = null;
        if (StringUtils.isNotBlank(consumerType)) {
            if ("7".equals(consumerType)) {
                if (StringUtils.isNotBlank(consumerRadioGroupValue)) {
                    if ("4".equals(consumerRadioGroupValue)) {
                        rolloutType = "1";
                    }
                    if ("5".equals(consumerRadioGroupValue)) {
                        rolloutType = "4";
                    }
                    if ("6".equals(consumerRadioGroupValue)) {
                        rolloutType = "7";
                    }
                }
            } else {
                return consumerType;
            }
        }
        return rolloutType;
    }

    /**
     * Queries each entity in INVOICE_TYPE_MAP with the same filters and unions the per-invoice
     * rows before appending a total row. The map needs lists under mainQueryFilter and
     * subQueryFilter, because queryDataSet reads both keys.
     */
    public DataSet collectDateSet(Map<String, List<QFilter>> qFilterMap) {
        DataSet dataSet = null;
        for (Map.Entry<String,String> entry : INVOICE_TYPE_MAP.entrySet()){
            // Each entity is sorted by taxperiod descending in its query.
            DataSet newDateSet  = queryDataSet(qFilterMap,entry.getValue(), FILTER_MAP.get(entry.getValue()), null, TAXPERIOD + " desc");
            if(null == dataSet){
                dataSet = newDateSet;
                continue;
            }
            // The first data set starts the union; each later one is appended after it.
            dataSet = dataSet.union(newDateSet);
        }
        // Null is returned only when the loop queried no entity.
        return null == dataSet ? null : getSumDataSetByAlgo(dataSet,SUM_FIELDS);
    }

    /**
     * Runs the main filters against entity and passes the result to getSubDataSet with the
     * mark-status codes. Only the first sub filter's value is read as those codes, either a List
     * of codes or a single String, and its property name and operator are ignored. Any other value
     * type leaves the list empty, which means no status filtering.
     */
    private DataSet queryDataSet(Map<String, List<QFilter>> map, String entity, String selectFields, String[] sumFields, String orderBys) {
        List<QFilter> mainQFilterList = map.get("mainQueryFilter");
        List<QFilter> subQFilterList = map.get("subQueryFilter");
        List<String> typeList = new ArrayList<>();
        if(subQFilterList.size() > 0){//'已标记'、'部分标记'、'未标记'标志
            Object object = subQFilterList.get(0).getValue();
            if(object instanceof List){
                typeList = (List<String>) object;
            }else if(object instanceof String){
                typeList.add((String)object);
            }
        }
        // The query is registered under this class's name.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields, mainQFilterList.toArray(new QFilter[mainQFilterList.size()]), orderBys);
        return getSubDataSet(typeList, dataSet);
    }

    /**
     * Splits report filter items into main filters, which go into the database query, and sub
     * filters, whose first value queryDataSet reads as mark-status codes. Items are handled in
     * list order, so the first item routed to subQFilterList decides those codes. Report property
     * names are renamed to entity fields on the way.
     */
    public void buildFilterList(List<FilterItemInfo> list,List<QFilter> qFilterList,List<QFilter> subQFilterList){
        for (int i = 0; i < list.size(); i++) {
            FilterItemInfo item = list.get(i);
            String name = item.getPropName();
            Object value = item.getValue();
            String compareType = item.getCompareType();
            // Invoice type filters keep their operator and value but target baseinvoicetype.
            if(StringUtils.equals("invoicetype.id", name)){
                name =  BASE_INVOICETYPE;
                qFilterList.add(new QFilter(name, compareType, value));
                continue;
            }
            // A period filter survives only as an exact match on the yyyy-MM text of a >= Date
            // bound; for example a >= bound on any day in March of year Y becomes taxperiod =
            // "Y-03". Other operators and non-Date values add no filter.
            if(StringUtils.equals("period", name)){
                name = TAXPERIOD;
                if(value instanceof Date){
                    value = DateUtils.format((Date)value,"yyyy-MM");
                    if(StringUtils.equals(">=", compareType)){
                        qFilterList.add(new QFilter(name, "=", value));
                    }
                }
                continue;
            }
            // A name is resolved to the id of the first org its query returns, or 0 when none
            // match; string ids are parsed to Long so the org comparison is numeric.
            if(StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name)){
                if(StringUtils.equals("orgs.name", name)){
                    DynamicObjectCollection dynamicObject = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                    if(null != dynamicObject && dynamicObject.size() > 0){
                        value = dynamicObject.get(0).get("id");
                    } else {
                        value = 0L;
                    }
                }
                name = ORG_ID;
                qFilterList.add(new QFilter(name, compareType, value instanceof  String?Long.valueOf(String.valueOf(value)):value));
                continue;
            }
            // registertype becomes invoiceregistertype and is kept as a sub filter.
            if(StringUtils.equals("registertype", name)){
                name = "invoiceregistertype";
                subQFilterList.add(new QFilter(name, compareType, value));
                continue;
            }
            // Names not found in INVOICE_QUERY_FIELDS become sub filters.
            if(INVOICE_QUERY_FIELDS.contains(name)){
                qFilterList.add(new QFilter(name, compareType, value));

            }else{
                subQFilterList.add(new QFilter(name, compareType, value));
            }
        }
    }


    /**
     * Rebuilds the queried invoices into rows of FIELDS, adding for each invoice the marked tax
     * and the tax still available. It keeps only invoices that fit the requested mark-status
     * codes. Each invoice triggers its own load of register rows. Result rows carry id 0 and an
     * empty goodsname, and type holds the invoice type number from the system invoice types.
     */
    public DataSet getSubDataSet(List<String> typeList,DataSet dataSet) {
        Collection<Object[]> coll = new ArrayList<>();
        long defaultPrimaryId = 0;
        String orgName = "";
        String invoiceType = "";
        String invoiceCode = "";
        String invoiceNo = "";
        String authenticateflag = "";
        String taxPeriod = "";
        String salerName = "";
        String goodsName = "";
        BigDecimal invoiceamount;
        BigDecimal taxamount;
        BigDecimal totalamount;
        BigDecimal effectivetaxamount;
        BigDecimal signedtaxamount;
        BigDecimal avaliabletaxamount;
        DynamicObjectCollection invoiceTypes = QueryServiceHelper.query("bd_invoicetype", "id,name,number",
                new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, String> invoiceTypeMap = invoiceTypes.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        // Invoices are keyed by id in a HashMap, so a repeated id keeps only its last row and
        // output follows hash order rather than the query's taxperiod order.
        Map<String, LinkedHashMap<String, Object>> map = new HashMap<>(16);
        for (Row row : dataSet.copy()) {
            // Reset for every row so each invoice's marked amount starts at zero.
            signedtaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
            String invoicePrimaryId = row.getString("id");
            // Rows without an id cannot be keyed and are skipped.
            if (StringUtils.isBlank(invoicePrimaryId)) {
                continue;
            }
            orgName = row.getString("org");
            String baseInvoiceTypeId = row.getString("baseinvoicetype");
            // A base type outside the system list leaves invoiceType null for that row.
            invoiceType = invoiceTypeMap.get(baseInvoiceTypeId);
            invoiceCode = row.getString("invoicecode");
            invoiceNo = row.getString("invoiceno");
            authenticateflag = row.getString("authenticateflag");
            taxPeriod = row.getString("taxperiod");
            salerName = row.getString("salername");
            invoiceamount = BigDecimalUtil.setScale(row.getString("invoiceamount"));
            taxamount = BigDecimalUtil.setScale(row.getString("taxamount"));
            totalamount = BigDecimalUtil.setScale(row.getString("totalamount"));
            effectivetaxamount = BigDecimalUtil.setScale(row.getString("effectivetaxamount"));
            // Register rows are matched on invoicepkid equal to the invoice code and number joined
            // without a separator, e.g. code 1100 and number 0012 give 11000012.
            QFilter idFilter = new QFilter("invoicepkid", "=", invoiceCode + invoiceNo);
            idFilter.and(new QFilter("summaryflag", "=", "1"));//取待转出记录
            DynamicObject[] subObject = BusinessDataServiceHelper.load(INPUT_INVOICE_ROLLOUT_TABLE_NAME, "id,currentregistertaxamount",
                    new QFilter[]{idFilter}, "modifytime desc");

            //已转出认证发票税额
            if (null != subObject && subObject.length > 0) {
                // Each matched register row's currentregistertaxamount adds to signedtaxamount,
                // e.g. rows of 30.00 and 20.00 give 50.00.
                for (int i = 0; i < subObject.length; i++) {
                    DynamicObject sub = subObject[i];
                    signedtaxamount = signedtaxamount.add(BigDecimalUtil.setScale(sub.getString("currentregistertaxamount")));
                }
            }
            //可用的认证发票税额=认证发票税额-已全部抵扣减额
            //待转出的认证发票税额=认证发票税额-待转出认证发票税额-已转出认证发票税额
            avaliabletaxamount = BigDecimalUtil.setScale(effectivetaxamount.subtract(signedtaxamount));
            // Available tax above is effective minus marked, e.g. 100.00 minus 50.00 gives 50.00,
            // and it turns negative if the marked sum exceeds the effective amount.
            LinkedHashMap<String, Object> linkedMap = new LinkedHashMap<>(16);
            linkedMap.put("defaultPrimaryId", defaultPrimaryId);
            linkedMap.put("orgName", orgName);
            linkedMap.put("invoiceType", invoiceType);
            linkedMap.put("invoiceCode", invoiceCode);
            linkedMap.put("invoiceNo", invoiceNo);
            linkedMap.put("authenticateflag", authenticateflag);
            linkedMap.put("taxPeriod", taxPeriod);
            linkedMap.put("salerName", salerName);
            linkedMap.put("goodsName", goodsName);
            linkedMap.put("totalamount", totalamount);
            linkedMap.put("invoiceamount", invoiceamount);
            linkedMap.put("taxamount", taxamount);
            linkedMap.put("effectivetaxamount", effectivetaxamount);
            linkedMap.put("avaliabletaxamount", avaliabletaxamount);
            linkedMap.put("signedtaxamount", signedtaxamount);
            map.put(invoicePrimaryId, linkedMap);
        }

        // Without status codes every invoice with effective tax above zero is kept; zero or
        // negative effective amounts are dropped in both branches.
        if(typeList.size() == 0){
            for (Map.Entry<String, LinkedHashMap<String, Object>> entry : map.entrySet()) {
                LinkedHashMap<String, Object> value = entry.getValue();
                if (new BigDecimal(value.get("effectivetaxamount").toString()).compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }//认证发票税额已全部抵扣，不能再标识和取消标识

                coll.add(new Object[]{value.get("defaultPrimaryId"), value.get("orgName"), value.get("invoiceType"),
                        value.get("invoiceCode"), value.get("invoiceNo"),
                        value.get("authenticateflag"), value.get("taxPeriod"), value.get("salerName"), value.get("goodsName"),
                        value.get("totalamount"), value.get("invoiceamount"), value.get("taxamount"), value.get("effectivetaxamount"),
                        value.get("avaliabletaxamount"), value.get("signedtaxamount")});
            }
        }else{
            // Each code is tested on its own: 1 needs marked equal to effective, 2 needs marked
            // strictly between zero and effective, 3 needs marked equal to zero. With effective
            // 100.00, marked 100.00 fits 1, 40.00 fits 2 and 0 fits 3, while a marked sum above
            // effective fits none. compareTo ignores scale, so 100 and 100.00 count as equal.
            for (Map.Entry<String, LinkedHashMap<String, Object>> entry : map.entrySet()) {
                LinkedHashMap<String, Object> value = entry.getValue();
                BigDecimal effectiveTaxamount = BigDecimalUtil.setScale(value.get("effectivetaxamount"));
                BigDecimal signedTaxamount = BigDecimalUtil.setScale(value.get("signedtaxamount"));
                for (String type : typeList){
                    if (effectiveTaxamount.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }//认证发票税额已全部抵扣，不能再标识和取消标识
                    if("1".equals(type) && signedTaxamount.compareTo(effectiveTaxamount) == 0){
                        //  已标记：已标记转出认证发票税额=可用的认证发票税额
                        coll.add(new Object[]{value.get("defaultPrimaryId"), value.get("orgName"), value.get("invoiceType"),
                                value.get("invoiceCode"), value.get("invoiceNo"),
                                value.get("authenticateflag"), value.get("taxPeriod"), value.get("salerName"), value.get("goodsName"),
                                value.get("totalamount"), value.get("invoiceamount"), value.get("taxamount"), value.get("effectivetaxamount"),
                                value.get("avaliabletaxamount"), value.get("signedtaxamount")});
                    }else if("2".equals(type) && signedTaxamount.compareTo(effectiveTaxamount) < 0 && signedTaxamount.compareTo(BigDecimal.ZERO) > 0){
                        //  部分标记：已标记转出认证发票税额<可用的认证发票税额 && 已标记转出认证发票税额>0
                        coll.add(new Object[]{value.get("defaultPrimaryId"), value.get("orgName"), value.get("invoiceType"),
                                value.get("invoiceCode"), value.get("invoiceNo"),
                                value.get("authenticateflag"), value.get("taxPeriod"), value.get("salerName"), value.get("goodsName"),
                                value.get("totalamount"), value.get("invoiceamount"), value.get("taxamount"), value.get("effectivetaxamount"),
                                value.get("avaliabletaxamount"), value.get("signedtaxamount")});
                    }else if("3".equals(type) && signedTaxamount.compareTo(BigDecimal.ZERO) == 0){
                        //  未标记：已标记转出认证发票税额=0
                        coll.add(new Object[]{value.get("defaultPrimaryId"), value.get("orgName"), value.get("invoiceType"),
                                value.get("invoiceCode"), value.get("invoiceNo"),
                                value.get("authenticateflag"), value.get("taxPeriod"), value.get("salerName"), value.get("goodsName"),
                                value.get("totalamount"), value.get("invoiceamount"), value.get("taxamount"), value.get("effectivetaxamount"),
                                value.get("avaliabletaxamount"), value.get("signedtaxamount")});
                    }
                }
            }
        }
        // Turns the collected arrays into an in-memory data set typed by FIELDS and DATATYPES, the
        // same layout the total row uses.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 金额字段求总和，合计行追加到数据集末尾
     * @param dataSet
     * @param sumFields
     * @return 追加合计行后的数据集
     */
    private DataSet getSumDataSetByAlgo(DataSet dataSet, String[] sumFields) {
        // An empty set comes back as is, with no total row; counting and grouping work on copies,
        // leaving dataSet for the union at the end.
        if(dataSet.copy().count("id",true)  <= 0){
            return dataSet;
        }
        // No group key fields are given, so each sum covers all rows together.
        GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy();
        for (String sumField : sumFields){
            groupbyDataSet.sum(sumField);
        }
        DataSet dataSetSum =  groupbyDataSet.finish();
        Collection<Object[]> coll = new ArrayList<>();

        Long id = 0L;
        BigDecimal totalamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal taxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal invoiceamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal effectivetaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal avaliabletaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal signedtaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);

        // When the grouped result has no countable id, dataSet is returned without a total row.
        if(dataSetSum.copy().count("id",true)  <= 0){
            return dataSet;
        }
        // Each sum row becomes a total row with id 0, type text count and blank text columns, in
        // FIELDS order so it can be unioned. Invoices with tax 13.00 and 6.00 give a total row
        // with taxamount 19.00.
        for (Row row : dataSetSum.copy()) {
            invoiceamount = BigDecimalUtil.setScale(row.getString("invoiceamount"));
            taxamount = BigDecimalUtil.setScale(row.getString("taxamount"));
            totalamount = BigDecimalUtil.setScale(row.getString("totalamount"));
            effectivetaxamount = BigDecimalUtil.setScale(row.getString("effectivetaxamount"));
            avaliabletaxamount = BigDecimalUtil.setScale(row.getString("avaliabletaxamount"));
            signedtaxamount = BigDecimalUtil.setScale(row.getString("signedtaxamount"));
            coll.add(new Object[]{id,  "", "count", "", "", "", "", "", "",
                    totalamount, invoiceamount, taxamount, effectivetaxamount, avaliabletaxamount, signedtaxamount});
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet dataSetCount = Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
        // The total row is appended after the invoice rows, so it comes last.
        dataSet = dataSet.union(dataSetCount);
        return dataSet;
    }
}
