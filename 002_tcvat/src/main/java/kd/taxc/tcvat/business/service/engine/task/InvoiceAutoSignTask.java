/*
 * Builds sign records for the input invoices that match the invoice settings of one rule, and
 * reports any invoice matched more than once. getValue cuts the settings collection into batches
 * of five. For each setting in a batch, executor finds the invoice source through
 * InputInvoiceFilterEnum, queries the matching invoices with combined filters, and turns each
 * invoice not seen before into a record of entityType via getSignDynamic. The sets correctSet and
 * errorSet and the maps result and errorMap come from the caller, and each executor call that
 * finds invoices updates them. An invoice already claimed, in this batch or an earlier one sharing
 * them, is reported as a duplicate instead of being signed again.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.common.enums.InputInvoiceFilterEnum;

import org.apache.commons.lang.StringUtils;

public class InvoiceAutoSignTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(InvoiceAutoSignTask.class);
    private BigDecimal ONE_HUNDRED = new BigDecimal(100);
    /**
     * Settings per batch: a collection of 12 settings gives batches of 5, 5 and 2 from getValue.
     */
    private static final int batchSize = 5;
    private Map<String, String> invoiceTypeMap;
    /**
     * Invoice serial number mapped to the name of the rule that first claimed it; read back to
     * fill errorMap when the same invoice shows up again.
     */
    private Map<String, String> result;
    /**
     * Invoice serial number mapped to a pair: the rule name stored in result, then the name of the
     * rule that matched it again.
     */
    private Map<String, String[]> errorMap;
    /**
     * Keys (pkid) of invoices signed on first sight; a later match of one of these keys moves it
     * into errorSet.
     */
    private Set<String> correctSet;
    /**
     * Keys matched more than once; once a key is here, every later match of it is also treated as
     * a duplicate.
     */
    private Set<String> errorSet;
    private DynamicObject rule;
    private String taxaccountserialno;
    private DynamicObjectCollection collection;
    private String entityType;
    private Date taxperiod;
    private Long orgId;


    public InvoiceAutoSignTask(Map<String, String> invoiceTypeMap, Map<String, String> result, Map<String, String[]> errorMap, Set<String> correctSet, Set<String> errorSet,
                               DynamicObject rule, String taxaccountserialno, DynamicObjectCollection collection, String entityType, Date taxperiod, Long orgId) {
        this.invoiceTypeMap = invoiceTypeMap;
        this.result = result;
        this.errorMap = errorMap;
        this.correctSet = correctSet;
        this.errorSet = errorSet;
        this.rule = rule;
        this.taxaccountserialno = taxaccountserialno;
        this.collection = collection;
        this.entityType = entityType;
        this.taxperiod = taxperiod;
        this.orgId = orgId;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("进项项目配置取数计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>();
        List<String> logs1 = new ArrayList<>(16);
        List<String> logs2 = new ArrayList<>(16);
        for (DynamicObject setting : settings) {
            List<QFilter> filterList = new ArrayList<>();
            String name = rule.getString("name");
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            // Settings whose table name has no enum entry are skipped, because the enum supplies
            // both the base filter and the key field names.
            InputInvoiceFilterEnum invoiceTypeEnum = InputInvoiceFilterEnum.getInvoiceTypeEnum(entryName);
            if (invoiceTypeEnum == null) {
                continue;
            }
            filterList.add(invoiceTypeEnum.getFilter());
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            // fieldMap holds the table's configured field names; setFilter uses it with the org id
            // and tax period to add filters to filterList.
            RuleSettingUtils.setFilter(fieldMap, filterList,String.valueOf(orgId), taxperiod);
            String conditionjson = setting.getString("conditionjson");
            // The condition json is optional; a blank value adds no extra filter.
            if (StringUtils.isNotBlank(conditionjson)) {
                QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
                filterList.add(invoiceSettingFilter);
            }
            // Selects the enum's key columns plus invoice_type and tax_org, which getSignDynamic
            // reads later.
            DynamicObjectCollection query = QueryServiceHelper.query(entryName, InputInvoiceFilterEnum.getInvoiceTypeEnum(entryName).getInvoicepkid().
                    concat(",invoice_type,tax_org"), filterList.toArray(new QFilter[0])
            );
            logs1.add("InvoiceAutoSignTask query:" + SerializationUtils.toJsonString(query) + ",type:" + entryName + ",name:" + name);
            query.forEach(one -> {
                String[] invoicepkids = InputInvoiceFilterEnum.getInvoiceTypeEnum(entryName).getInvoicepkids();
                String pkid;
                // With two key fields the key is their concatenation, code first and number
                // second: code "A1" and number "B2" give pkid "A1B2".
                if (invoicepkids.length == 2) {
                    pkid = one.getString(invoicepkids[0]).concat(one.getString(invoicepkids[1]));
                } else {
                    pkid = one.getString(invoicepkids[0]);
                }
                // serialNo is always the last key field, which is the invoice number in both
                // layouts.
                String serialNo = one.getString(invoicepkids[invoicepkids.length - 1]);
                // A key already in either set counts as a duplicate; s is the rule name stored
                // earlier for this serial number, or null if result has none.
                if (errorSet.contains(pkid) || correctSet.contains(pkid)) {
                    errorSet.add(pkid);
                    String s = result.get(serialNo);
                    errorMap.put(serialNo, new String[]{s, name});
                } else {
                    correctSet.add(pkid);
                    result.put(serialNo, name);
                    // The rule's "sign" value decides the consumer type of the new record.
                    list.add(getSignDynamic(one, entryName, pkid, rule.getString("sign")));
                }
            });
            // Each entry logs a snapshot of the shared maps and sets as they stand after this
            // setting.
            logs2.add("InvoiceAutoSignTask query after result:" + result + ",list:" + list + ",errorSet:" + errorSet + ",errorMap:" + errorMap);
        }
        logger.info(logs1.toString());
        logger.info(logs2.toString());
        logger.info("进项项目配置取数计算执行结束，耗时为:{},执行的结果集为:{}", System.currentTimeMillis() - start, list);
        return list;
    }

    /**
     * Creates a record of entityType from one query row. The invoice code is an empty string when
     * the source has a single key field. invoicetype is set only when the row's invoice_type is
     * not blank; it is translated through invoiceTypeMap and is null when the map has no entry.
     * baseinvoicetype keeps the raw value.
     */
    private DynamicObject getSignDynamic(DynamicObject query, String entryName, String invoicepkid, String sign) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
        //实体字段处理
        String[] invoicepkids = InputInvoiceFilterEnum.getInvoiceTypeEnum(entryName).getInvoicepkids();
        String invoice_code = "";
        String invoice_no;
        if (invoicepkids.length == 2) {
            invoice_code = query.getString(invoicepkids[0]);
            invoice_no = query.getString(invoicepkids[1]);
        } else {
            invoice_no = query.getString(invoicepkids[0]);
        }
        object.set("invoicecode", invoice_code);
        object.set("invoiceno", invoice_no);
        if (StringUtil.isNotBlank(query.getString("invoice_type"))) {
            object.set("invoicetype", invoiceTypeMap.get(query.getString("invoice_type")));
        }
        object.set("invoicepkid", invoicepkid);
        // The period is stored twice: as "yyyy-MM" text in taxperiod and as the Date itself in
        // deductperiod.
        object.set("taxperiod", DateUtils.format(taxperiod, "yyyy-MM"));
        object.set("deductperiod", taxperiod);
        // A sign of "1" gives consumer type "4"; any other value gives "5".
        if (sign.equals("1")) {
            object.set("consumertype", "4");
        } else {
            object.set("consumertype", "5");
        }
        object.set("signtype", "1");
        object.set("signrule", "1");
        object.set("signrate", BigDecimal.ZERO);
        object.set("baseinvoicetype", query.getString("invoice_type"));
        object.set("org", query.get("tax_org"));
        // Creator and modifier are the user of the current request; createtime and modifytime come
        // from two separate new Date() calls.
        RequestContext context = RequestContext.get();
        object.set("signstatus", "1");
        object.set("createtime", new Date());
        object.set("creator", context.getUserId());
        object.set("modifier", context.getUserId());
        object.set("modifytime", new Date());
        return object;
    }


    /**
     * Looks up the rim_invoice row with the same invoice number and code, and copies its total and
     * effective tax amounts after BigDecimalUtil.setScale. It sets the available amount to zero.
     * When no row matches, the object is left unchanged.
     */
    private void dealAmount(DynamicObject object) {
        QFilter filter = new QFilter("invoice_no", "=", object.get("invoiceno")).and("invoice_code", "=", object.get("invoicecode"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice", "total_tax_amount,effective_tax_amount", new QFilter[]{filter});
        if (dynamicObject != null) {
            object.set("taxamount", BigDecimalUtil.setScale(dynamicObject.getString("total_tax_amount")));
            object.set("effectivetaxamount", BigDecimalUtil.setScale(dynamicObject.getString("effective_tax_amount")));
            object.set("avaliabletaxamount", BigDecimal.ZERO);
        }
    }
}
