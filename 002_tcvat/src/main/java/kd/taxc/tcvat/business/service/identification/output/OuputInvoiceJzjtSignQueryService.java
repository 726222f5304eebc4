/*
 * Builds the dataset for a report of output-invoice lines and their sign records from a report
 * FilterInfo. getFilterMap sorts panel and fast filters into named buckets: invoice-table filters,
 * sign-table filters, empty-value markers, sign-time values and the combined fast filter.
 * collectDataSet then queries invoice lines from sim_vatinvoice and left-joins sign records on the
 * line id. It applies the fast-filter and sign-filter buckets as where-clause strings, filling in
 * the empty and time placeholders. Finally it repacks every row into the fixed FIELDS schema, so
 * callers must run getFilterMap before collectDataSet.
 */
package kd.taxc.tcvat.business.service.identification.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

import org.apache.commons.lang3.ObjectUtils;

public class OuputInvoiceJzjtSignQueryService {

    /**
     * Used both as the invoice entity name in queries and as the map key for the filters that
     * target it.
     */
    private static final String SIM_VATINVOICE = "sim_vatinvoice";
    private static final String TCVAT_OUTPUT_INVOICE_SIGN = "tcvat_output_invoice_sign";
    /**
     * Shared static instance, used here only to fetch the organisations the current user may see.
     */
    private static OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService=new OuputInvoiceJzjtSignListService();
    /**
     * Column order must line up one to one with DATATYPES and with the Object[] that packObject
     * builds; all three hold 21 entries.
     */
    private static String[] FIELDS=new String[]{"id","field_subid", "field_mainid", "field_taxorg","field_baseinvoicetype","field_invoiceno","field_invoicecode","field_buyername","field_issuetime","field_invoicestatus","field_goodsname","field_specification","field_taxrate","field_currency","field_amount","field_tax","field_jzjtsign","field_signedtax","field_jzjtproduct","field_signtime","field_operator"};
    private static DataType[] DATATYPES=new DataType[]{
            DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType
            ,DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,DataType.BigDecimalType,DataType.BigDecimalType
            , DataType.StringType,DataType.BigDecimalType, DataType.StringType,DataType.TimestampType, DataType.StringType};
    /**
     * Algo key passed to both queries and to Algo.create when the result dataset is rebuilt.
     */
    public static final String ALGO_KEY="kd.taxc.tcvat.formplugin.identification.output.OuputInvoiceJzjtSignQueryPlugin";
    /**
     * collectDataSet calls get(...).isEmpty() on every key here, so all five buckets must exist
     * even when no filter lands in them.
     */
    public Map<String, List<QFilter>> getInitFilterMap(){
        Map<String, List<QFilter>> map = new HashMap<>();
        map.put(SIM_VATINVOICE, new ArrayList<>());
        map.put(TCVAT_OUTPUT_INVOICE_SIGN, new ArrayList<>());
        map.put("empty_invoice_sign", new ArrayList<>());
        map.put("time_invoice_sign", new ArrayList<>());
        map.put("allFastFilter", new ArrayList<>());
        return map;
    }
    public Map<String, List<QFilter>> getFilterMap(FilterInfo filterInfo){
        Map<String, List<QFilter>> map = getInitFilterMap();
        setPanelFilter2(filterInfo,map);
        setFastFilter(filterInfo,map);
        return map;
    }

    /**
     * Runs two passes. Filter items feed the empty and time side buckets, and the QFilters are
     * rewritten and sorted into the invoice or sign bucket.
     */
    public void setPanelFilter2(FilterInfo filterInfo,Map<String, List<QFilter>> map) {
        List<OutputJzjtSignFieldEnum> mainInvoiceFieldList = OutputJzjtSignFieldEnum.getMainInvoiceFieldList();
        List<OutputJzjtSignFieldEnum> jzjtSignFieldList = OutputJzjtSignFieldEnum.getJzjtSignFieldList();
        List<QFilter> mainFilter = map.get(SIM_VATINVOICE);
        List<QFilter> signFilter = map.get(TCVAT_OUTPUT_INVOICE_SIGN);
        List<QFilter> emptyFilter = map.get("empty_invoice_sign");
        List<QFilter> timeFilter = map.get("time_invoice_sign");
        for (FilterItemInfo filterItem : filterInfo.getFilterItems()) {
            // Panel property names use "items_" for line-entry fields, while the query path needs
            // "items.", for example items_goodsname becomes items.goodsname.
            String name = filterItem.getPropName().replace("items_", "items.");
            OutputJzjtSignFieldEnum instance = OutputJzjtSignFieldEnum.getInstance(name);
            if(jzjtSignFieldList.contains(instance) && filterItem.getValue() instanceof QEmptyValue){
                // The value stored here is the enum's type, not a compare value; getEmptyString
                // reads it back to choose the replacement text for one 'EMPTY' literal in the sign
                // clause.
                emptyFilter.add(new QFilter(name,filterItem.getCompareType(),instance.getType()));
            }
            // Stored as a formatted date string, which collectDataSet later wraps in
            // to_date(...,'yyyy-MM-dd').
            if("signtime".equals(name) && null!=filterItem.getValue() && !(filterItem.getValue() instanceof QEmptyValue)){
                timeFilter.add(new QFilter(name,filterItem.getCompareType(), DateUtils.format((Date) filterItem.getValue())));
            }
        }
        List<QFilter> qFilters = filterInfo.getQFilters();
        for (QFilter qFilter : qFilters) {
            String name = qFilter.getProperty().replace("items_", "items.");
            OutputJzjtSignFieldEnum instance = OutputJzjtSignFieldEnum.getInstance(name);
            // Fields the enum does not know map to DEFAULT and are dropped from both buckets.
            if (OutputJzjtSignFieldEnum.DEFAULT == instance) {
                continue;
            }
            if ("signtime".equals(name) && null != qFilter.getValue()) {
                // The real date is swapped for a literal marker, nested filters included, so
                // collectDataSet can find it in the rendered text and replace it with a to_date
                // call.
                qFilter.__setValue("TimePlaceHolder");
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (nests != null && !nests.isEmpty()) {
                    nests.stream().forEach(e -> e.getFilter().__setValue("TimePlaceHolder"));
                }
            }
            if (name.startsWith("items")) {
                // 消项表过滤条件转换 去掉"items_"标识
                qFilter.__setProperty(name);
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (nests != null && !nests.isEmpty()) {
                    nests.stream().forEach(e -> e.getFilter().__setProperty(name));
                }
            }
            // A filter whose field is in neither list is silently discarded.
            if (mainInvoiceFieldList.contains(instance)) {
                mainFilter.add(qFilter);
            } else if (jzjtSignFieldList.contains(instance)) {
                signFilter.add(qFilter);
            }
        }
    }

    /**
     * Each fast-filter entry becomes one OR-chain of like conditions. An entry with several field
     * names goes to allFastFilter and matches taxorg name, invoice number or product name. A
     * single-field entry goes to the bucket of the table that owns that field.
     */
    public void setFastFilter(FilterInfo filterInfo,Map<String, List<QFilter>> map){
        FastFilter fastFilter = filterInfo.getFastFilter();
        if(ObjectUtils.isNotEmpty(fastFilter) && ObjectUtils.isNotEmpty(fastFilter.getFastFilter())){
            for (Map<String, List<Object>> fastMap : fastFilter.getFastFilter()) {
                List<Object> fieldList = fastMap.get("FieldName");
                List<Object> valueList = fastMap.get("Value");
                List<QFilter> filters = null;
                // Assumes at least one field name per entry; an empty list would throw here.
                String field = (String) fieldList.get(0);
                if(fieldList.size()>1){
                    filters = map.get("allFastFilter");
                }else if(field.contains("taxorg")){
                    filters = map.get(SIM_VATINVOICE);
                }else if(field.contains("invoiceno")){
                    filters = map.get(SIM_VATINVOICE);
                }else if(field.contains("jzjtproduct")){
                    filters = map.get(TCVAT_OUTPUT_INVOICE_SIGN);
                }else{
                    // Single fields other than these three are ignored.
                    continue;
                }
                if(valueList.isEmpty()){
                    // Skipped because the chain below would then hold only the always-false seed
                    // and exclude every row.
                    continue;
                }
                // Always-false seed so each value can be OR-ed on uniformly. For values "A" and
                // "B" on invoiceno the filter reads 1 != 1 or invoiceno like '%A%' or invoiceno
                // like '%B%'.
                QFilter qFilter = new QFilter("1", "!=",1);
                for (Object o : valueList) {
                    String value = (String) o;
                    if(fieldList.size()>1){
                        qFilter.or(new QFilter("taxorg.name", "like", "%"+value+"%").or("invoiceno", "like", "%"+value+"%").or("jzjtproduct.name", "like", "%"+value+"%"));
                    }else{
                        if(field.contains("taxorg")){
                            qFilter.or(new QFilter("taxorg.name", "like", "%"+value+"%"));
                        }else if(field.contains("invoiceno")){
                            qFilter.or(new QFilter("invoiceno", "like", "%"+value+"%"));
                        }else if(field.contains("jzjtproduct")){
                            qFilter.or(new QFilter("jzjtproduct.name", "like", "%"+value+"%"));
                        }
                    }
                }
                filters.add(qFilter);
            }
        }
    }

    /**
     * Sign filters are applied after the join, not in the sign query, so they also act on lines
     * that have no sign record.
     */
    public DataSet collectDataSet(Map<String, List<QFilter>> filterMap){
        // 查询发票数据
        DataSet mainDataSet = queryIvoiceDataSet(filterMap.get(SIM_VATINVOICE));
        // 查询标记数据
        DataSet signDataSet = querySignDataSet(mainDataSet);
        // join链接查询
        DataSet dataSet = mainDataSet
                .join(signDataSet, JoinType.LEFT).on("subId", "subinvoiceid")
                .select(new String[]{"subId", "mainId", "goodsname", "specification", "taxrate", "amount", "tax",
                                "taxorg.id", "taxorg.name", "baseinvoicetype.id", "baseinvoicetype.name", "baseinvoicetype",
                                "invoiceno", "invoicecode", "buyername", "issuetime", "invoicestatus"},
                        new String[]{"subinvoiceid", "jzjtsign", "signedtax", "signtime", "jzjtproduct", "jzjtproduct.id", "jzjtproduct.name",
                                "operator", "operator.id", "operator.name"})
                .finish();
        // The list's toString gives "[f1, f2]". Stripping the brackets and turning commas into "
        // and " joins the fast filters as one condition.
        if(!filterMap.get("allFastFilter").isEmpty()){
            dataSet = dataSet.where(filterMap.get("allFastFilter").toString().replace("[","").replace("]","").replace(",", " and "));
        }
        // 过滤标记数据
        String sql = filterMap.get(TCVAT_OUTPUT_INVOICE_SIGN).stream().map(f -> "(" + Objects.toString(f) + ")").collect(Collectors.joining(" and ")).replace("[", "").replace("]", "");
        if(!filterMap.get("empty_invoice_sign").isEmpty()){
            for (QFilter qFilter : filterMap.get("empty_invoice_sign")) {
                // replaceFirst consumes 'EMPTY' literals left to right, so the n-th entry of this
                // bucket fills the n-th literal in the clause.
                sql = sql.replaceFirst("'EMPTY'", getEmptyString(qFilter));
            }
        }
        if(!filterMap.get("time_invoice_sign").isEmpty()){
            for (QFilter qFilter : filterMap.get("time_invoice_sign")) {
                // Same left-to-right pairing for the time markers set in setPanelFilter2, each
                // becoming a to_date on the stored date string.
                sql = sql.replaceFirst("'TimePlaceHolder'", " to_date('"+qFilter.getValue()+"','yyyy-MM-dd') ");
            }
        }
        if(StringUtil.isNotBlank(sql)){
            dataSet = dataSet.where(sql);
        }
        return packObject(dataSet) ;
    }

    /**
     * Widens an equality on an empty value. For a string field, jzjtsign = 'EMPTY' becomes
     * jzjtsign = '' or jzjtsign =' ' or jzjtsign is null, and a long field becomes = 0 or ... is
     * null.
     */
    private String getEmptyString(QFilter qFilter) {
        if (DataType.StringType.equals(qFilter.getValue())) {
            return "''"+" or "+qFilter.getProperty()+" =' '" + " or "+ qFilter.getProperty()+" is null";
        } else if (DataType.LongType.equals(qFilter.getValue())) {
            return "0"+" or "+qFilter.getProperty()+" is null";
        }
        return "";
    }

    /**
     * Adds two filters to the caller's list, so the SIM_VATINVOICE bucket is changed in place.
     */
    public DataSet queryIvoiceDataSet( List<QFilter> invoicefilter){
        // 查询主数据
        List<Long> list = new ArrayList<>();
        List<Long> permOrgs =ouputInvoiceJzjtSignListService.getAllPermOrgs();
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
        // If the taxpayer lookup fails or returns nothing, the org list stays empty for the taxorg
        // filter below.
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
            list = result.getData();
        }
        invoicefilter.add(new QFilter("invoicestatus", "in", Arrays.asList("0","3")));
        invoicefilter.add(new QFilter("taxorg","in",list));
        // Line-entry fields are aliased, so each row is one invoice line and subId serves as the
        // join key.
        return QueryServiceHelper.queryDataSet(ALGO_KEY, SIM_VATINVOICE,"id mainId,taxorg,taxorg.id,taxorg.name,baseinvoicetype,baseinvoicetype.id,baseinvoicetype.name,invoiceno,invoicecode,buyername,issuetime,invoicestatus,items.id as subId,items.goodsname as goodsname,items.specification as specification,items.taxrate as taxrate,items.amount as amount,items.tax as tax", invoicefilter.toArray(new QFilter[0]), null);
    }
    public DataSet querySignDataSet(DataSet subDataSet){
        // 查询标记数据
        List<QFilter> signFilter = new ArrayList<>();
        // Only records marked "1" are fetched, so after the left join, lines without such a record
        // keep null sign columns.
        signFilter.add(new QFilter("jzjtsign","=",  "1"));
        return QueryServiceHelper.queryDataSet(ALGO_KEY, TCVAT_OUTPUT_INVOICE_SIGN,"id,subinvoiceid,jzjtsign,signedtax,signtime,jzjtproduct,jzjtproduct.id,jzjtproduct.name,operator,operator.id,operator.name", signFilter.toArray(new QFilter[0]), null);
    }

    /**
     * Converts each joined row into the FIELDS layout and sorts by invoice number descending.
     */
    private DataSet packObject(DataSet dataSet) {
        Collection<Object[]> coll=new ArrayList<>();
        for (Row row : dataSet) {
            // Every output row carries id 0, and currency is fixed at 1 a few lines below.
            Long id=0L;
            Long subId=row.getLong("subId");
            Long mainId = row.getLong("mainId");
            Long taxorg = row.getLong("taxorg.id");
            Long baseinvoicetype = row.getLong("baseinvoicetype.id");
            String invoiceno = row.getString("invoiceno");
            String invoicecode = row.getString("invoicecode");
            String buyername = row.getString("buyername");
            // Issue time is carried as epoch milliseconds, with 0 standing for a missing date.
            Long issuetime = ObjectUtils.isNotEmpty(row.getDate("issuetime")) ? row.getDate("issuetime").getTime() : 0L;
            String invoicestatus = row.getString("invoicestatus");
            String goodsname = row.getString("goodsname");
            String specification = row.getString("specification");
            String taxrate = row.getString("taxrate");
            Long currency = 1l;
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal tax = row.getBigDecimal("tax");
            String jzjtsign = row.getString("jzjtsign");
            BigDecimal signedtax = row.getBigDecimal("signedtax");
            Long jzjtproduct = row.getLong("jzjtproduct.id");
            Date signtime = row.getDate("signtime");
            // A missing operator becomes -1 rather than null.
            Long operator = Optional.ofNullable(row.getLong("operator.id")).orElse(-1L) ;
            coll.add(new Object[]{id,subId, mainId, taxorg,baseinvoicetype,invoiceno ,invoicecode,buyername,issuetime,invoicestatus,goodsname,specification,taxrate,currency
                    ,amount,tax,jzjtsign,signedtax,jzjtproduct,signtime,operator
            });
        }
        RowMeta rowMeta= RowMetaFactory.createRowMeta(FIELDS,DATATYPES);
        CollectionInput inputs = new CollectionInput(rowMeta,coll);
        DataSet result = Algo.create(ALGO_KEY).createDataSet(new Input[] { inputs});
        return result.orderBy(new String[] {"field_invoiceno desc"});
    }


}
