/*
 * Builds a declaration report of input invoices and maintains their links to projects.
 * getFilterListByField turns the report's filter items into query filters. collectDateSet runs one
 * query per chosen invoice type and unions the results, and dealOtherColumn enriches each row with
 * project and divide-detail data. dealDynamicColumnFilter then applies filters on computed
 * columns, and getSumDataSet appends a totals row. The remaining methods act on rows the user
 * selects: summing tax, relinking invoices to projects inside a transaction, and deleting divide
 * details. Row layout is shared through the positionally aligned FIELDS and DATATYPES arrays.
 */
package kd.taxc.tcvat.business.service.identification;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 发票申报报表专用服务
 */
public class InvoiceSignRptService {
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String ENTITY_INVOICE_PROJECT = "tcvat_in_invoice_project";
    public static final String PROJECT = "project";
    public static final String INVOICEID = "invoiceid";
    public static final String NEW_INVOICE_TYPE_ENTITY = "baseinvoicetype";
    public static final String NEW_INVOICE_TYPE = "baseinvoicetype.number";
    public static final String DEVIDEID = "devideid";
    public static final String TCVAT_DEVIDE_DETAIL = "tcvat_devide_detail";
    /**
     * Invoice type numbers used as the default type filter when the user picks no type.
     * getFilterListByField resolves them to type ids.
     */
    private static final String TYPEARRAY = "4,15,1,3";
    public static final String COMMA = ",";
    public static final String INVOICE_TYPE = "invoicetype.id";
    /**
     * Columns that do not exist on the invoice entities and are computed in dealOtherColumn.
     * Filters on them are held back from the database query and applied to the assembled rows.
     */
    private static String[] DYNAMIC_FILTER_FIELDS = new String[]{"devidestate"};
    /**
     * Values written to the devidestate column: "1" when a divide detail exists, "0" when the
     * invoice has several projects but no detail. Any other row gets an empty string.
     */
    public static final String DEVIDESTATE_UNDEVIDE = "0";
    public static final String DEVIDESTATE_DEVIDED = "1";
    public static final String SPLIT_DO = "true";
    public static final String SPLIT_UNDO = "false";

    public static final String ENTITY_DEVIDE_DETAIL = "tcvat_devide_detail";
    /**
     * Common projection applied to every per-type query so the results can be unioned. The id is
     * cast to String so the id column has one type across all entities.
     */
    public static final String COMPATIBLE_FIELDS = "Cast(id as String) id,org,baseinvoicetype,invoicecode,invoiceno,authenticateflag,taxperiod,salername,salertaxno,invoiceamount,totalamount,taxamount, selectstatus,selectresult, certstatus,remark,invoicedate";

    /**
     * Positionally paired with FIELDS: 23 entries, amounts at positions 12 to 14 as BigDecimal,
     * devideid at position 22 as Long. Any Object[] row built for this meta must follow the same
     * order.
     */
    private static DataType[] DATATYPES = new DataType[]{
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.LongType, DataType.StringType};

    /**
     * Column names of the assembled report rows. Adding or moving a column means changing
     * DATATYPES and both Object[] builders in the same way.
     */
    private static String[] FIELDS = new String[]{
            ID, "org", TYPE, "projectname", "splitsign", "invoicecode",
            "invoiceno", "authenticateflag", "taxperiod", "salername", "salertaxno",
            "totalamount", "invoiceamount", "taxamount", "selectstatus", "selectresult","certstatus", "remark", "devidestate", "projectid", "fids", DEVIDEID, "invoicedate"};

    /**
     * 采集跨期发票类型.number setting  如果需求更改 在这里修改枚举即可
     */
    private static final Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap<>();

    static {
        // Maps an invoice type number to the entity that stores that type. Numbers 1 and 3 share
        // one entity, so a query on either reads the same table filtered by type id.
        INVOICE_TYPE_MAP.put("4", "tdm_invoice_input");
        INVOICE_TYPE_MAP.put("15", "tdm_input_transit_inv");
        INVOICE_TYPE_MAP.put("1", "tdm_input_plain_invoice");
        INVOICE_TYPE_MAP.put("3", "tdm_input_plain_invoice");
    }

    /**
     * 各发票实体对应的查询字段
     */
    private static final Map<String, String> FILTER_MAP = new HashMap<>();

    static {
        FILTER_MAP.put("tdm_invoice_input", "id,org,baseinvoicetype,invoicecode,invoiceno,authenticateflag,taxperiod,salername,salertaxno,totalamount,invoiceamount,taxamount, selectstatus,selectresult, certstatus,remark,invoicedate");
        // The plain invoice entity selects constant '0' for the three status columns, so its rows
        // line up with the other entities in COMPATIBLE_FIELDS.
        FILTER_MAP.put("tdm_input_plain_invoice", "id,org,baseinvoicetype,invoicecode,invoiceno,authenticateflag,taxperiod,salername,salertaxno,totalamount,invoiceamount,taxamount, '0' as selectstatus, '0' as selectresult, '0' as certstatus,remark,invoicedate");
        FILTER_MAP.put("tdm_input_transit_inv", "id,org,baseinvoicetype,invoicecode,invoiceno,authenticateflag,taxperiod,salername,salertaxno,totalamount,invoiceamount,taxamount, selectstatus,selectresult, certstatus,remark,invoicedate");
    }

    /***
     *  获取当前选中的行级数据
     * @param reportlist 报表列表
     * @return 选中的行级数据
     */
    public static List<DynamicObject> getSelectRowDatas(ReportList reportlist) {
        // Selected indexes are resolved through the report model in selection order. The result is
        // an empty list, not null, when nothing is selected.
        int[] rows = reportlist.getEntryState().getSelectedRows();
        if (rows.length > 0) {
            IReportListModel reportModel = reportlist.getReportModel();
            return Arrays.stream(rows).mapToObj(obj -> reportModel.getRowData(obj)).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /***
     *  从选中的行数据中循环获取税额合计
     * @param selectRowDatas 选中的行级数据
     * @return 税额合计，无选中行时为null
     */
    public static BigDecimal getSelectSumTax(List<DynamicObject> selectRowDatas) {
        // Starts as null so that an empty selection returns null rather than zero. Callers must
        // tell "nothing selected" apart from a zero sum.
        BigDecimal decimal = null;
        for (DynamicObject rowData : selectRowDatas) {
            BigDecimal taxamount = rowData.getBigDecimal("taxamount");
            if (decimal == null) {
                decimal = taxamount;
            } else {
                decimal = decimal.add(taxamount);
            }
        }
        return decimal;
    }

    /***
     *  构造关联对象并删除原有相同发票关联的项目
     * @param primaryKeyValues  项目收集的id值
     * @param selectRowDatas    选中的行数据
     */
    public static void buildInvoiceProjectRelate(List<Long> primaryKeyValues, List<DynamicObject> selectRowDatas) {
        // System invoice types keyed by number. The row's "type" column holds a number because
        // dealOtherColumn writes the type number there, not the id.
        DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", QCP.equals, "1")});
        Map<String, DynamicObject> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o));
        // Builds the cross product of invoices and projects. For example, 2 selected invoices and
        // 3 project ids give 6 relation objects.
        List<DynamicObject> projectInvoiceList = new ArrayList<>(primaryKeyValues.size() * selectRowDatas.size());
        String id;
        DynamicObject type;
        DynamicObject projectDynamic;
        String entityId = ENTITY_INVOICE_PROJECT;
        // Deletes and saves share one transaction, so a failed save leaves the old project links
        // in place.
        try (TXHandle h = TX.required()) {
            try {
                // 对每张发票进行二次构建
                for (DynamicObject invoice : selectRowDatas) {
                    // For each invoice, the existing links matching its id and type number are
                    // deleted after the new objects are built. The new objects are not saved until
                    // after the loop, so this delete cannot remove them.
                    id = String.valueOf(invoice.get(ID));
                    type = invoiceTypeMap.get(invoice.getString("type"));
                    for (Object primaryKeyValue : primaryKeyValues) {
                        projectDynamic = BusinessDataServiceHelper.newDynamicObject(entityId);
                        projectDynamic.set(PROJECT, primaryKeyValue);
                        projectDynamic.set(INVOICEID, id);
                        projectDynamic.set(NEW_INVOICE_TYPE_ENTITY, type);
                        projectInvoiceList.add(projectDynamic);
                    }
                    // 清空其原有其他项目关联
                    DeleteServiceHelper.delete(entityId, new QFilter[]{new QFilter(INVOICEID, QCP.equals, id), new QFilter(NEW_INVOICE_TYPE, QCP.equals, type.get("number"))});
                }
                //数组转换 注意：直接List或Object的set构造可能后续方式方法中参数类型强转类型错误
                DynamicObject[] dynamicObjects = projectInvoiceList.toArray(new DynamicObject[projectInvoiceList.size()]);
                // 新项目关联对象保存
                SaveServiceHelper.save(dynamicObjects);
            } catch (Throwable t) {
                // Any error, checked or not, marks the transaction for rollback before being
                // rethrown, so no partial delete is committed.
                h.markRollback();
                throw t;
            }
        }
    }

    /**
     * 删除当前行集合的拆分明细
     */
    public static void deleteDivideDetails(List<DynamicObject> selectRowDatas) {
        // Reads the devideid column filled in by dealOtherColumn. Rows without a divide detail
        // carry 0, which matches no detail id.
        List<Long> devidIds = selectRowDatas.stream().map(a -> a.getLong("devideid")).collect(Collectors.toList());
        DeleteServiceHelper.delete(TCVAT_DEVIDE_DETAIL, new QFilter[]{new QFilter(ID, QCP.in, devidIds)});
    }

    /**
     * 获取查询条件并封装为qfilter list
     *
     * @param reportQueryParam 报表查询参数
     * @return 过滤条件集合，组织无对应纳税组织时为null
     */
    public static List<QFilter> getFilterListByField(ReportQueryParam reportQueryParam) {
        // A null return means the organisation filter could not be resolved, either because no org
        // has the given name or because there is no tax org. An empty filter item list returns an
        // empty list with no type filter.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        List<QFilter> qFilterList = new ArrayList<>();
        if (null != list && list.size() > 0) {
            List<Date> periods = new ArrayList<>();
            // Collects every chosen invoice type id. If none is chosen, the default TYPEARRAY
            // types are used instead.
            Set typeSet = new HashSet<>(4);
            for (int i = 0; i < list.size(); i++) {
                FilterItemInfo item = list.get(i);
                String name = item.getPropName();
                Object value = item.getValue();
                String compareType = item.getCompareType();
                // Type items are collected rather than added directly, because all types become
                // one "in" filter on baseinvoicetype at the end.
                if (StringUtils.equals(INVOICE_TYPE, name)) {
                    typeSet.add(String.valueOf(value));
                    continue;
                }
                if (StringUtils.equals("period", name)) {
                    if (value instanceof Date) {
                        periods.add((Date) value);
                    }
                } else if (StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name)) {
                    if (StringUtils.equals("orgs.name", name)) {
                        // A name filter is resolved to the id of the first matching org. With no
                        // match the whole method returns null.
                        DynamicObjectCollection dynamicObject = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                        if (null != dynamicObject && dynamicObject.size() > 0) {
                            value = dynamicObject.get(0).getString("id");
                        } else {
                            return null;
                        }
                    }
                    name = "org";
                    // 组织刷选时，将核算组织转换为纳税组织
                    List<Long> orgList = null;
                    // The org value arrives as a List, a Long array, a single Long or a numeric
                    // String. Each form is normalised into a list of ids.
                    if (value instanceof List) {
                        orgList = (List<Long>) value;
                    } else if (value.getClass().isArray()) {
                        orgList = Lists.newArrayList((Long[]) value);
                    } else if (value instanceof Long) {
                        orgList = Lists.newArrayList((Long) value);
                    } else if (value instanceof String) {
                        orgList = Lists.newArrayList(Long.valueOf(String.valueOf(value)));
                    }
                    if (orgList != null) {
                        // Accounting orgs are mapped to tax orgs as of the current date. An empty
                        // mapping returns null, so the report shows nothing instead of ignoring
                        // the org filter.
                        List<Long> taxOrgByAccountingOrgs = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrgs(orgList, new Date());
                        if (taxOrgByAccountingOrgs.size() == 0) {
                            return null;
                        }
                        qFilterList.add(new QFilter(name, QCP.in, taxOrgByAccountingOrgs));
                    }

                } else if (StringUtils.equals("select", name)) {
                    // Report filter names are renamed to the column names on the invoice entities.
                    // devidestatus becomes devidestate, which collectDateSet later picks out as a
                    // dynamic column.
                    name = "selectstatus";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("result", name)) {
                    name = "selectresult";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("status", name)) {
                    name = "certstatus";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("devidestatus", name)) {
                    // 拆分状态特殊 涉及动态联动 单独处理
                    name = "devidestate";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else {
                    qFilterList.add(new QFilter(name, compareType, value));
                }
            }
            // Period dates are merged into a single taxperiod filter rather than one filter per
            // date item.
            if (periods.size() > 0) {
                qFilterList.add(getPeriodQFilter(periods));
            }
            // Loads the ids of the default types so the fallback filter compares ids, the same as
            // the user-chosen typeSet values.
            QFilter qFilterType = new QFilter("number", QCP.in, TYPEARRAY.split(COMMA));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "name,number", new QFilter[]{qFilterType});
            // The type filter value is either a String[] from typeSet or a List<String> of ids.
            // collectDateSet handles both forms.
            List<String> ids = Arrays.stream(dynamicObjects).map(o -> o.getString(ID)).collect(Collectors.toList());
            // 申报支持的发票类型过滤
            qFilterList.add(new QFilter(NEW_INVOICE_TYPE_ENTITY, QCP.in, typeSet.size() > 0 ? typeSet.toArray(new String[0]) : ids));
        }
        return qFilterList;
    }

    /***
     * 获取区间发票期间过滤条件
     * @param periods   期间集合
     * @return QFilter
     */
    private static QFilter getPeriodQFilter(List<Date> periods) {
        // Expects at least two dates, a start and an end. Their order does not matter because they
        // are swapped if reversed.
        Date date1 = periods.get(0);
        Date date2 = periods.get(1);
        // 开始日期和结束日期进行比较
        if (date1.after(date2)) {
            Date date3 = date1;
            date1 = date2;
            date2 = date3;
        }
        // A difference of exactly one gives an equality filter on a single "yyyy-MM" value.
        // Otherwise every month listed by DateUtils.getMonthBetween goes into an "in" filter on
        // taxperiod.
        int monthDiff = DateUtils.getMonthDiff(date1, date2);
        // 月份相差一个月 为当月
        if (monthDiff == 1) {
            String value = DateUtils.format(date1, "yyyy-MM");
            return new QFilter("taxperiod", QCP.equals, value);
        } else {
            List<String> monthBetween = DateUtils.getMonthBetween(date1, date2);
            return new QFilter("taxperiod", QCP.in, monthBetween.toArray());
        }
    }

    /**
     * 数据集合增加总计行
     *
     * @param dataSet     数据集合
     * @param algoKey     算法标识
     * @return 含总计行的数据集合
     */
    public static DataSet getSumDataSet(DataSet dataSet, String algoKey) {
        Collection<Object[]> coll = new ArrayList<>();
        // The totals row takes id 0 and the label "count" in the type column, so it can be told
        // apart from invoice rows.
        long primaryId = 0;
        BigDecimal totalamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal taxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        BigDecimal invoiceamount = BigDecimalUtil.setScale(BigDecimal.ZERO);
        // Both the count and the loop work on copies, so the original dataSet stays usable for the
        // union below. With no ids, no totals row is built.
        if (dataSet.copy().count(ID, true) > 0) {
            for (Row row : dataSet.copy()) {
                String invoicePrimaryId = row.getString(ID);
                // Rows with a blank id are left out of the sums.
                if (StringUtils.isBlank(invoicePrimaryId)) {
                    continue;
                }
                totalamount = totalamount.add(BigDecimalUtil.setScale(row.getString("totalamount")));
                invoiceamount = invoiceamount.add(BigDecimalUtil.setScale(row.getString("invoiceamount")));
                taxamount = taxamount.add(BigDecimalUtil.setScale(row.getString("taxamount")));
            }

            // The totals row follows the FIELDS order: only the three amount columns carry values,
            // and devideid is 0.
            coll.add(new Object[]{
                    primaryId, "", "count", "",
                    "", "", "", "",
                    "", "", "", totalamount,
                    invoiceamount, taxamount, "",
                    "", "", "", "",
                    "", "", 0L, ""
            });
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet dataSetCount = Algo.create(algoKey).createDataSet(new Input[]{inputs});
        // The union appends the totals row after the invoice rows. For an empty input the union
        // adds nothing.
        dataSet = dataSet.union(dataSetCount);
        return dataSet;
    }

    /***
     *  数据采集
     * @param qFilterList  查询条件集合
     * @param algoKey      算法标识
     * @return DataSet
     */
    public static DataSet collectDateSet(List<QFilter> qFilterList, String algoKey) {
        DataSet dataSet = null;
        // Set of dynamic column names used for membership checks. Duplicate names keep their first
        // entry.
        Map<String, String> collect = Arrays.stream(DYNAMIC_FILTER_FIELDS).collect(Collectors.toMap(String::toString, a -> a, (k1, k2) -> k1));
        List<QFilter> dynamicQFilter = new ArrayList<>(16);
        List<QFilter> fieldQFilter = new ArrayList<>(16);
        QFilter typeQfilter = null;
        // 1、 过滤出来动态列
        for (QFilter qFilter : qFilterList) {
            // Each filter goes to exactly one group: the type filter, a dynamic-column filter, or
            // a filter passed to the entity queries.
            if (StringUtil.equals(qFilter.getProperty(), NEW_INVOICE_TYPE_ENTITY)) {
                typeQfilter = qFilter;
            } else if (collect.get(qFilter.getProperty()) != null) {
                dynamicQFilter.add(qFilter);
            } else {
                fieldQFilter.add(qFilter);
            }
        }
        // 2、 进行发票类型循环联查
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", null);
        Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString(ID), o -> o.getString("number")));
        if (typeQfilter != null) {
            if (typeQfilter.getCP().equals(QCP.in)) {
                Object qfilterValue = typeQfilter.getValue();
                String entity;
                // The type value is a List from the default type ids, or a String[] from
                // user-chosen types.
                String[] types = qfilterValue instanceof List ? ((List<String>) typeQfilter.getValue()).toArray(new String[0]) : (String[]) typeQfilter.getValue();
                for (int i = 0; i < types.length; i++) {
                    // Resolves id to number to entity. For example, an id whose number is "15"
                    // reads the transit invoice entity with its own select fields.
                    entity = INVOICE_TYPE_MAP.get(invoiceTypeMap.get(types[i]));
                    DataSet newDateSet = queryDataSet(fieldQFilter, entity, types[i], FILTER_MAP.get(entity), algoKey);
                    // Each per-type result is narrowed to COMPATIBLE_FIELDS before the union, so
                    // all parts share one column layout.
                    newDateSet = newDateSet.select(COMPATIBLE_FIELDS);
                    if (null == dataSet) {
                        dataSet = newDateSet;
                    } else {
                        dataSet = dataSet.union(newDateSet);
                    }
                }
            } else if (typeQfilter.getCP().equals(QCP.equals)) {
                // A single type given with equals runs one query and needs no union.
                String entity = INVOICE_TYPE_MAP.get(invoiceTypeMap.get(typeQfilter.getValue()));
                DataSet newDateSet = queryDataSet(fieldQFilter, entity, String.valueOf(typeQfilter.getValue()), FILTER_MAP.get(entity), algoKey);
                dataSet = newDateSet.select(COMPATIBLE_FIELDS);
            }
        }
        if (dataSet != null) {
            // Dynamic filters run after dealOtherColumn because devidestate exists only in the
            // assembled rows. Without a type filter, or with another compare type, dataSet stays
            // null and null is returned.
            DataSet wholeDataSet = dealOtherColumn(dataSet, algoKey);
            dataSet = dealDynamicColumnFilter(wholeDataSet, dynamicQFilter, DYNAMIC_FILTER_FIELDS);
        }
        // The totals row is added last, after dynamic filtering, so the sums cover only the rows
        // that remain.
        return null == dataSet ? null : getSumDataSet(dataSet, algoKey);
    }

    /***
     *  构造查询并返回数据集合
     * @param qFilterList   过滤条件
     * @param entity    实体名称
     * @param type  类型id
     * @param selectFields  查询字段
     * @param algoKey   算法标识
     * @return 查询结果数据集合
     */
    private static DataSet queryDataSet(List<QFilter> qFilterList, String entity, String type, String selectFields, String algoKey) {
        List<QFilter> newlist = new ArrayList<>();
        // 这两种发票类型不按selectstatus、selectresult、certstatus过滤
        if ("961634333825754112".equals(type) || "961639799666521088".equals(type)) {
            for (QFilter filter : qFilterList) {
                if (!"selectstatus".equals(filter.getProperty()) && !"selectresult".equals(filter.getProperty()) && !"certstatus".equals(filter.getProperty())) {
                    newlist.add(filter);
                }
            }
        } else {
            newlist.addAll(qFilterList);
        }
        // Restricts the query to the given type id. The id must parse as a long.
        newlist.add(new QFilter(NEW_INVOICE_TYPE_ENTITY, QCP.equals, Long.parseLong(type)));
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, newlist.toArray(new QFilter[newlist.size()]), null);
    }

    /***
     *  非前五列的其他列组装
     * @param algoKey   算法标识
     * @param dataSet   已经赋值的自身数据集
     * @return DataSet
     */
    private static DataSet dealOtherColumn(DataSet dataSet, String algoKey) {
        // The ids are gathered from a copy so the same rows can be walked again below.
        DataSet copy = dataSet.copy();
        List<String> idsList = new ArrayList<>(16);
        while (copy.hasNext()) {
            Row next = copy.next();
            idsList.add(next.get(ID).toString());
        }
        // Loads project links only where the project has a name, and divide details for the same
        // invoice ids. Both are matched by invoice id plus type.
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_INVOICE_PROJECT, "id,project.id,project.name,split,invoiceid,baseinvoicetype", new QFilter[]{new QFilter(INVOICEID, QCP.in, idsList), QFilter.isNotNull("project.name")});
        // Key is invoice id concatenated with the type id string. An invoice can have several
        // project links, so these are grouped into a list.
        Map<String, List<DynamicObject>> invoiceProjectMap = query.stream().collect(Collectors.groupingBy(v -> v.getString(INVOICEID) + v.getString(NEW_INVOICE_TYPE_ENTITY)));
        DynamicObjectCollection devideQuery = QueryServiceHelper.query(ENTITY_DEVIDE_DETAIL, "id,baseinvoicetype,devidetype,sumtaxamount,invoiceid", new QFilter[]{new QFilter(INVOICEID, QCP.in, idsList)});
        // Only one divide detail is kept per invoice and type. On duplicates the first one found
        // wins.
        Map<String, DynamicObject> devideDetailMap = devideQuery.stream().collect(Collectors.toMap(v -> v.getString(INVOICEID) + v.getString(NEW_INVOICE_TYPE_ENTITY), a -> a, (k1, k2) -> k1));

        // Maps system type ids to numbers, so the report's type column shows the number that
        // buildInvoiceProjectRelate later looks up.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", QCP.equals, "1")});
        Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString(ID), o -> o.getString("number")));
        Collection<Object[]> coll = new ArrayList<>(16);
        copy = dataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            String id = String.valueOf(row.get(ID));
            // Builds the same id-plus-type key used for the project and divide-detail maps.
            String idtype = id + row.getString(NEW_INVOICE_TYPE_ENTITY);
            String orgName = row.getString("org");
            String invoiceType = invoiceTypeMap.get(row.getString(NEW_INVOICE_TYPE_ENTITY));
            String invoiceCode = row.getString("invoicecode");
            String invoicedate = DateUtils.format(row.getDate("invoicedate"));
            String invoiceNo = row.getString("invoiceno");
            String authenticateflag = row.getString("authenticateflag");
            String selectstatus = row.getString("selectstatus");
            String selectresult = row.getString("selectresult");
            String certstatus = row.getString("certstatus");
            String taxPeriod = row.getString("taxperiod");
            String salerName = row.getString("salername");
            String salertaxno = row.getString("salertaxno");
            String remark = row.getString("remark");
            BigDecimal invoiceamount = BigDecimalUtil.setScale(row.getString("invoiceamount"));
            BigDecimal taxamount = BigDecimalUtil.setScale(row.getString("taxamount"));
            BigDecimal totalamount = BigDecimalUtil.setScale(row.getString("totalamount"));
            String projectName = "";
            List<DynamicObject> projects = invoiceProjectMap.get(idtype);
            String splitsign = SPLIT_UNDO;
            String projectids = "";
            String fids = "";
            // Names, project ids and link ids are each joined with commas in the same order. For
            // example, links to projects A and B give projectname "A,B".
            if (projects != null && projects.size() > 0) {
                projectName = projects.stream().map(a -> a.getString("project.name")).reduce((acc, item) -> acc + COMMA + item).get();
                projectids = projects.stream().map(a -> a.getString("project.id")).reduce((acc, item) -> acc + COMMA + item).get();
                fids = projects.stream().map(a -> a.getString("id")).reduce((acc, item) -> acc + COMMA + item).get();
                // splitsign becomes "true" only when there is exactly one project and its split
                // flag is "true". Otherwise it stays "false".
                if (projects.size() == 1) {
                    // 为单项目时 判断是否回显 拆分 字段
                    DynamicObject project = projects.get(0);
                    String split = project.getString("split");
                    if (SPLIT_DO.equals(split)) {
                        splitsign = split;
                    }
                }
            }
            String devidestate;
            // A divide detail takes priority and gives "1". More than one project without a detail
            // gives "0", and zero or one project gives "".
            DynamicObject devideDetail = devideDetailMap.get(idtype);
            if (devideDetail != null) {
                devidestate = DEVIDESTATE_DEVIDED;
            } else if (projects != null && projects.size() > 1) {
                devidestate = DEVIDESTATE_UNDEVIDE;
            } else {
                devidestate = "";
            }
            // 拆分明细id，无拆分明细时为0
            Long devideid = devideDetail != null ? (Long) devideDetail.getLong(ID) : 0L;

            // Object order must match FIELDS and DATATYPES exactly. The invoicedate column holds
            // the date already formatted as a string.
            coll.add(new Object[]{
                    id, orgName, invoiceType, projectName,
                    splitsign, invoiceCode, invoiceNo, authenticateflag,
                    taxPeriod, salerName, salertaxno, totalamount,
                    invoiceamount, taxamount, selectstatus,
                    selectresult, certstatus, remark, devidestate, projectids, fids, devideid, invoicedate
            });
        }
        // Rebuilds the rows as a new in-memory dataset, so later where clauses can filter on the
        // computed columns.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(algoKey).createDataSet(new Input[]{inputs});
    }

    /***
     * 根据动态列进行筛选
     * @param dataSet    数据集合
     * @param qFilterList   过滤条件
     * @param columnNames   字段列表
     * @return  DataSet
     */
    private static DataSet dealDynamicColumnFilter(DataSet dataSet, List<QFilter> qFilterList, String[] columnNames) {
        // With no dynamic filters, the dataset is returned unchanged.
        if (qFilterList.size() == 0) {
            return dataSet;
        }
        // Keyed by column name, keeping the first filter when one column appears twice.
        Map<String, QFilter> filterMap = qFilterList
                .stream()
                .collect(Collectors.
                        toMap(QFilter::getProperty, a -> a, (k1, k2) -> k1));
        List<String> whereList = new ArrayList<>(columnNames.length);

        // collectDateSet only adds a filter whose property is in DYNAMIC_FILTER_FIELDS. With the
        // single dynamic column, a non-empty list therefore always contains a devidestate filter
        // for this lookup.
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            QFilter qFilter = filterMap.get(columnName);
            String where = qFilter.toString();
            whereList.add(where);
        }
        // Each filter's text form is applied as a where clause, one after another, so the rows
        // must pass all of them.
        for (String where : whereList) {
            dataSet = dataSet.where(where);
        }
        return dataSet;
    }

}
