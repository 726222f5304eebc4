/*
 * Builds the input-invoice summary list for the VAT module. Report filter items are first turned
 * into QFilters on invoice fields. collectDateSet then queries each invoice entity in
 * INVOICE_TYPE_MAP for serial numbers, reloads the matching rows from rim_invoice, and adds totals
 * from confirmed sign records in tcvat_input_invoice_sign. An extension plugin proxy takes part
 * twice: it can add select fields and define the output column names and types, and it can edit
 * each output row before the result is wrapped into an Algo DataSet. Fast or plan filters are
 * applied last, as a string where clause on that finished DataSet.
 */
package kd.taxc.tcvat.business.service.identification;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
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
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.IInputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.impl.DefaultInputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.common.enums.InputInvoiceFilterEnum;

public class InputInvoiceSummaryQueryService {

    /**
     * Entity that holds the purpose-confirmation sign records; getSubDataSet reads it to total the
     * signed tax amount of each invoice.
     */
    private static final String INPUT_INVOICE_SIGN_TABLE_NAME = "tcvat_input_invoice_sign";     //进项发票-用途确认

    private static Log logger = LogFactory.getLog(InputInvoiceSummaryQueryService.class);

    /**
     * Maps invoice type codes to the entity that stores them. Several codes share one entity, so
     * collectDateSet queries each distinct entity only once, in insertion order because the map is
     * linked; only the values are read in this class.
     */
    private static final Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap<>();

    static {
        INVOICE_TYPE_MAP.put("2", "rim_inv_special");
        INVOICE_TYPE_MAP.put("4", "rim_inv_special");
        INVOICE_TYPE_MAP.put("15", "rim_inv_toll");
        INVOICE_TYPE_MAP.put("12", "rim_inv_motor");
        INVOICE_TYPE_MAP.put("27", "rim_inv_electric");
        INVOICE_TYPE_MAP.put("9", "rim_inv_train");
        INVOICE_TYPE_MAP.put("10", "rim_inv_air");
        INVOICE_TYPE_MAP.put("16", "rim_inv_transport");
        INVOICE_TYPE_MAP.put("20", "rim_inv_transport");
        INVOICE_TYPE_MAP.put("21", "rim_inv_custom");
        INVOICE_TYPE_MAP.put("1", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("26", "rim_inv_electric");
    }

    /**
     * Turns report filter items into QFilters on rim invoice fields, keeping each item's compare
     * type; items with other property names pass through unchanged. A null or empty list yields an
     * empty list.
     */
    public static List<QFilter> getFilterListByField(List<FilterItemInfo> commonFilterItemList) {
        List<QFilter> qFilterList = new ArrayList<QFilter>();
        if (null != commonFilterItemList && commonFilterItemList.size() > 0) {
            for (int i = 0; i < commonFilterItemList.size(); i++) {
                FilterItemInfo item = commonFilterItemList.get(i);
                String name = item.getPropName();
                Object value = item.getValue();
                String compareType = item.getCompareType();
                if (StringUtils.equals("invoicetype.name", name)) {
                    name = "invoice_type.name";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("invoicetype.id", name)) {
                    name = "invoice_type";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("period", name)) {
                    name = "tax_period";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name) || StringUtils.equals("orgs", name)) {
                    if (StringUtils.equals("orgs.name", name)) {
                        //名称查找对应的id
                        if (StringUtils.isNotBlank(value)) {
                            // An org name is resolved to the id of the first org the tree lookup
                            // returns, so the filter below compares by tax_org id; when nothing
                            // matches, it falls back to a tax_org.name filter and clears the value
                            // so no id filter is added.
                            DynamicObjectCollection orgList = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                            if (null != orgList && orgList.size() > 0) {
                                value = orgList.get(0).get("id");
                            } else {
                                qFilterList.add(new QFilter("tax_org.name", compareType, value));
                                value = null;
                            }
                        } else {
                            // A blank org name cannot be resolved, so it stays a name filter; the
                            // blank value also skips the id filter below.
                            name = "tax_org.name";
                            qFilterList.add(new QFilter(name, compareType, value));
                        }
                    }
                    // Reached for orgs.id and orgs as well; for example a String value "100"
                    // becomes the Long 100 before it is compared with tax_org, while non-String
                    // values pass as they are.
                    if (StringUtils.isNotBlank(value)) {
                        name = "tax_org";
                        qFilterList.add(new QFilter(name, compareType, (value instanceof String ? Long.valueOf(String.valueOf(value)) : value)));
                    }
                }
                else {
                    qFilterList.add(new QFilter(name, compareType, value));
                }
            }
        }
        return qFilterList;

    }

    //增加子类实现，关联统计表，例如进项用途确认是增加已签数和待签数
    private static DataSet getSubDataSet(String type, DataSet dataSet, String algoKey) {

        // Proxy over the sign-query extension point, built with the default plugin; it is used
        // below both for each row and for the column definition.
        PluginProxy<IInputJzjtTagListQuerySubPlugin> pluginProxy = PluginProxy.create(new DefaultInputJzjtTagListQuerySubPlugin(),
                IInputJzjtTagListQuerySubPlugin.class,
                "kd.taxc.tcvat.business.service.subplugin.inputjzjztag.IInputJzjtTagListQuerySubPlugin", null);

        //构造源数据
        Collection<Object[]> coll = new ArrayList<>();

        //id
        long defaultPrimaryId = 0l;
        String orgName = "";
        String orgId = "";
        String invoiceType = "";
        String invoiceCode = "";
        //发票号码
        String invoiceNo = "";
        //注销或废票
        String delete = "";
        //选择属期
        String taxPeriod = "";
        //供应商
        String salerName = "";

        //发票类型id与编码的对应关系
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_invoicetype",
                "id,name,number", new QFilter[]{
                        new QFilter("issystem", "=", "1")
                });
        // Maps system invoice type ids to their numbers, so each row's invoice_type id can be
        // shown as its number; an id with no system type maps to null.
        Map<String, String> invoiceTypeMap = dynamicObjects.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));


        QFilter signtype = new QFilter("signtype", "=", "1");
        QFilter signstatus = new QFilter("signstatus", "=", "1");
        //作废的不关联
        QFilter dataTypeFilter = new QFilter("type", "!=", "1");

        // Loads all confirmed sign records (signtype and signstatus "1", type other than "1")
        // once, newest modification first; each row below scans this whole list.
        DynamicObjectCollection subObject = QueryServiceHelper.query(
                INPUT_INVOICE_SIGN_TABLE_NAME,
                "invoicepkid,id,currentsigntaxamount,consumertype,createtime",
                new QFilter[]{dataTypeFilter, signtype, signstatus},
                "modifytime desc"
        );


        //签名表和发票列表的数据信息都有的情况
        for (Row row : dataSet) {
            //签名金额
            BigDecimal[] signedtaxamount = {BigDecimalUtil.setScale(BigDecimal.ZERO)};
            //选抵扣类型
            String[] consumertype = {""};
            //经营用
            BigDecimal[] refundabletaxamount = {BigDecimalUtil.setScale(BigDecimal.ZERO)};
            //未区分
            BigDecimal[] undistinguishtaxamount = {BigDecimalUtil.setScale(BigDecimal.ZERO)};

            // Rows without an id are skipped and produce no output row.
            String invoicePrimaryId = row.getString("id");
            if (StringUtils.isBlank(invoicePrimaryId)) {
                continue;
            }
            orgName = row.getString("orgname");
            orgId = row.getString("org");
            String baseInvoiceTypeId = row.getString("baseinvoicetype");
            invoiceType = invoiceTypeMap.get(baseInvoiceTypeId);
            if (StringUtils.isBlank(type)) {
                type = invoiceType;
            }
            invoiceCode = row.getString("invoicecode");
            invoiceNo = row.getString("invoiceno");
            delete = row.getString("delete");
            // A sign record's invoicepkid is matched against invoice code followed by invoice
            // number, e.g. code "A1" and number "007" match the key "A1007".
            String invoiceCodeAndNo = invoiceCode + invoiceNo;
            //选抵情况
            String selectresult = row.getString("selectresult");
            //确认状态
            String certstatus = row.getString("certstatus");
            taxPeriod = DateUtils.formatMonth(row.getDate("taxperiod"));
            salerName = row.getString("salername");
            BigDecimal invoiceamount = BigDecimalUtil.setScale(row.getBigDecimal("invoiceamount"));
            BigDecimal taxamount = BigDecimalUtil.setScale(row.getBigDecimal("taxamount"));
            BigDecimal totalamount = BigDecimalUtil.setScale(row.getBigDecimal("totalamount"));
            BigDecimal effectivetaxamount = BigDecimalUtil.setScale(row.getBigDecimal("effectivetaxamount"));
            AtomicReference<Date> createTime = new AtomicReference<>();



            //待签金额=有效税额-已签金额
            if (subObject.size() > 0) {
                // Sums every matching sign record: effective tax 100 with records of 30 (consumer
                // type "4") and 20 (type "5") gives signed 50, refundable 30, undistinguished 20
                // and available 50. One-element arrays let the lambda update these totals, and
                // consumertype ends up as that of the last matching record.
                subObject.forEach(s -> {
                    if (invoiceCodeAndNo.equals(s.getString("invoicepkid"))) {
                        //签名金额=金额+当期签名金额
                        //默认为0，从已签表-当期签名税额额加
                        signedtaxamount[0] = signedtaxamount[0].add(BigDecimalUtil.setScale(s.getBigDecimal("currentsigntaxamount")));
                        // 选抵扣类型-直接赋值
                        consumertype[0] = s.getString("consumertype");
                        if ("4".equals(s.getString("consumertype"))) {
                            //选抵扣类型-经营用
                            refundabletaxamount[0] = refundabletaxamount[0].add(BigDecimalUtil.setScale(s.getBigDecimal("currentsigntaxamount")));
                        } else if ("5".equals(s.getString("consumertype"))) {
                            //选抵扣类型-未区分
                            undistinguishtaxamount[0] = undistinguishtaxamount[0].add(BigDecimalUtil.setScale(s.getBigDecimal("currentsigntaxamount")));
                        }
                        // Records arrive newest-modified first, so the kept create time is that of
                        // the most recently modified matching record.
                        if (null == createTime.get()) {
                            createTime.set(s.getDate("createtime"));
                        }
                    }
                });
            }
            // Available amount is effective tax minus all signed amounts; it turns negative if
            // signed amounts exceed the effective tax.
            BigDecimal avaliabletaxamount = BigDecimalUtil.setScale(effectivetaxamount.subtract(signedtaxamount[0]));

            // Fixed order of 22 output values; the first is always 0 and the twelfth an empty
            // string. The column names the plugin supplies below must match this order and count,
            // since RowMeta pairs names and values by position.
            List<Object> dataShowList = Lists.newArrayList(
                    defaultPrimaryId,
                    orgId,
                    orgName,
                    invoiceType,
                    invoiceCode,
                    invoiceNo,
                    delete,
                    certstatus,
                    selectresult,
                    taxPeriod,
                    salerName,
                    "",
                    totalamount,
                    invoiceamount,
                    taxamount,
                    effectivetaxamount,
                    avaliabletaxamount,
                    signedtaxamount[0],
                    //选抵扣类型
                    consumertype[0],
                    refundabletaxamount[0],
                    undistinguishtaxamount[0],
                    createTime.get()
            );

            // 因为本类型可能会有子类去扩展，所以将单个行查询的数据方法提取，提供子类实现
            AfterQueryDataSetFieldDataArgs afterQueryDataArgs = new AfterQueryDataSetFieldDataArgs();
            // The plugin receives both the source row and the mutable value list, so it can change
            // or append values before the row is stored.
            afterQueryDataArgs.setOneRowOfDataSet(row);
            afterQueryDataArgs.setDataShowList(dataShowList);

            pluginProxy.callAfter(plugin -> {
                plugin.afterQueryDataSetFieldData(afterQueryDataArgs);
                return null;
            });

            // The list is turned into an array only after the plugin ran, so its edits are kept.
            coll.add(dataShowList.toArray(new Object[dataShowList.size()]));
        }

        // 因为本类型可能会有子类去扩展，所以将查询column的方法提取，提供子类实现
        BeforeQuerySetFieldsAndDataTypesArgs args = new BeforeQuerySetFieldsAndDataTypesArgs();
        // Column names and data types come from the plugin and are gathered only after every row
        // has been built.
        pluginProxy.callAfter(plugin -> {
            plugin.beforeQuerySetFieldsAndDataTypes(args);
            return null;
        });

        //封装dataset
        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                args.getFieldNameList().toArray(new String[args.getFieldNameList().size()]),
                args.getDataTypeList().toArray(new DataType[args.getDataTypeList().size()])
        );
        // The collected rows become an in-memory input for a new Algo DataSet under the caller's
        // algo key.
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(algoKey).createDataSet(new Input[]{inputs});
    }

    /**
     * 集合多个类型的数据，返回dataset
     */
    public static DataSet collectDateSet(List<QFilter> commonFilter, List<QFilter> fastOrPlanFilterItemList, String algoKey) {
        // Unions serial numbers from each distinct invoice entity, then reloads those invoices
        // from rim_invoice through queryDataSet. Returns null only when no entity was queried.
        DataSet dataSet = null;
        // Entity names already queried, because several type codes share an entity.
        HashSet<String> set = new HashSet<>();
        List<QFilter> resultFilter = new ArrayList<>(commonFilter.size());
        for (Map.Entry<String, String> entry : INVOICE_TYPE_MAP.entrySet()) {
            if (set.contains(entry.getValue())) {
                continue;
            }
            set.add(entry.getValue());
            // Each entity query combines its own type filter from the enum with all common
            // filters; the list is cleared after the query so it can be reused for the next entity
            // and, below, for the rim_invoice filter.
            InputInvoiceFilterEnum invoiceTypeEnum = InputInvoiceFilterEnum.getInvoiceTypeEnum(entry.getValue());
            resultFilter.add(invoiceTypeEnum.getFilter());
            resultFilter.addAll(commonFilter);
            DataSet newDateSet = QueryServiceHelper.queryDataSet(algoKey, entry.getValue(), "serial_no", resultFilter.toArray(new QFilter[resultFilter.size()]), null);
            resultFilter.clear();
            if (null == dataSet) {
                dataSet = newDateSet;
                continue;
            }
            dataSet = dataSet.union(newDateSet);
        }
        if (null == dataSet) {
            return null;
        }
        List<String> invoiceSerialNoList = new ArrayList<>();
        for (Row row : dataSet) {
            invoiceSerialNoList.add(row.getString("serial_no"));
        }
        // Only invoices whose serial numbers were found and whose delete field equals "1" are
        // reloaded; the common filters are not applied again here.
        resultFilter.add(new QFilter("serial_no", "in", invoiceSerialNoList));
        resultFilter.add(new QFilter("delete", "=", "1"));
        // The aliases are the column names getSubDataSet reads, such as baseinvoicetype and
        // effectivetaxamount; authenticate_flag is selected twice, as selectstatus and as
        // certstatus.
        DataSet rimInvoiceDataSet = queryDataSet(resultFilter, "rim_invoice", "id,tax_org as org,tax_org.name as orgname,delete,invoice_type as baseinvoicetype,invoice_code as invoicecode,invoice_no as invoiceno,authenticate_flag as selectstatus,deduction_purpose as selectresult,authenticate_flag as certstatus,tax_period as taxperiod,saler_name as salername,total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount,effective_tax_amount as effectivetaxamount", algoKey);
        // Fast or plan filters are turned into text, joined with " and " and applied to the output
        // DataSet, so their field names must be among the plugin-defined output columns rather
        // than rim_invoice fields.
        if (fastOrPlanFilterItemList.size() > 0) {
            String filterStr = fastOrPlanFilterItemList.stream().map(o -> o.toString()).collect(Collectors.joining(" and "));
            rimInvoiceDataSet = rimInvoiceDataSet.where(filterStr);
        }


        return rimInvoiceDataSet;
    }


    /**
     * Queries the entity with the given filters and fields, then hands the rows to getSubDataSet.
     * Unlike getSubDataSet, this proxy runs the field hook through callReplace, and any field
     * names it returns are appended to the select list.
     */
    private static DataSet queryDataSet(List<QFilter> qFilterList, String entity, String selectFields, String algoKey) {
        BeforeQuerySetFieldsAndDataTypesArgs args = new BeforeQuerySetFieldsAndDataTypesArgs();
        PluginProxy<IInputJzjtTagListQuerySubPlugin> pluginProxy = PluginProxy.create(new DefaultInputJzjtTagListQuerySubPlugin(),
                IInputJzjtTagListQuerySubPlugin.class,
                "kd.taxc.tcvat.business.service.subplugin.inputjzjztag.IInputJzjtTagListQuerySubPlugin", null);
        //执行扩展插件
        pluginProxy.callReplace(plugin -> {
            plugin.beforeQuerySetFieldsAndDataTypes(args);
            return null;
        });

        if (!CollectionUtils.isEmpty(args.getFieldNameList())) {
            selectFields = selectFields + "," + String.join(",", args.getFieldNameList());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, qFilterList.toArray(new QFilter[qFilterList.size()]), null);
        return getSubDataSet(null, dataSet, algoKey);
    }
}
