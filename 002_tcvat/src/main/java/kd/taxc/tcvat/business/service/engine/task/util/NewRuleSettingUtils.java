/*
 * Builds fetch-detail objects from rule settings whose field names carry a suffix, so one setting
 * row can hold several fetch configurations. setDynamicObject copies the suffixed configuration
 * onto a detail object. calAmount then adds the configured conditions, queries the source entity,
 * sums the amount column, converts the sum through RuleSettingUtils and appends the detail to the
 * caller's list. For invoice sources, each item id is claimed in a caller-owned map of item id to
 * rule id, and a hit by a second rule is written by recordRepeat into a shared repeat map.
 * buildTaxDetail derives tax details from already-filled income details.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.lang.StringUtils;

/**
 * 规则取数（带后缀的取数配置分录）：组装取数明细、过滤条件、按配置汇总金额并记录被多条规则重复取数的发票明细
 */
public class NewRuleSettingUtils {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * 收入明细附表：其他发票收入规则按发票明细去重
     */
    public static final List<String> qtfpIncomeRuleList = Collections.unmodifiableList(Arrays.asList(
            DraftConstant.YBNSR_INCOME_DETAIL, DraftConstant.YBNSR_INCOME_DETAIL_SJJT, DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL));

    /**
     * 发票类数据源：明细 id 登记为已取数（与未配置规则发票的校验共用），并计入重复取数校验
     */
    private static final Set<String> INVOICE_ENTITIES = new LinkedHashSet<>(Arrays.asList(
            "sim_vatinvoice", "sim_vatinvoice_vehicles", "tcvat_input_invoice_sign"));

    private NewRuleSettingUtils() {
    }

    /**
     * Each configuration field is read as its base name plus suffix. The table reference must be
     * present because its id is read directly, while the amount field is optional here.
     */
    public static void setDynamicObject(DynamicObject object, String taxaccountserialno, EngineModel model, DynamicObject setting,
                                        String suffix, String type) {
        object.set("taxaccountserialno", taxaccountserialno);
        // The model keeps the org id as a string, so it must hold a number or parsing throws.
        object.set("org", Long.parseLong(model.getOrgId()));
        object.set("table", setting.getDynamicObject("table" + suffix).getLong("id"));
        DynamicObject amountField = setting.getDynamicObject("amountfield" + suffix);
        if (amountField != null) {
            object.set("amountfield", amountField.getLong("id"));
        }
        object.set("datatype", setting.get("datatype" + suffix));
        object.set("datadirection", setting.get("datadirection" + suffix));
        object.set("filtercondition", setting.get("filtercondition" + suffix));
        // The parent of the setting row is the rule. Condition JSON is left unset only when that
        // rule is a tcvat_rule_prepay entity.
        DynamicObject rule = (DynamicObject) setting.getParent();
        if (rule == null || !"tcvat_rule_prepay".equals(rule.getDataEntityType().getName())) {
            object.set("conditionjson", setting.get("conditionjson" + suffix));
        }
        object.set("absolute", setting.getBoolean("absolute" + suffix));
        object.set("type", type);
    }

    public static void setFilter(DynamicObject rule, Map<String, String> fieldMap, EngineModel model, List<QFilter> filterList, String taxperiod, String entryName) {
        RuleSettingUtils.setFilter(rule, fieldMap, model, filterList, taxperiod, entryName);
    }

    public static void setFilter(Map<String, String> fieldMap, String entryName, EngineModel model, List<QFilter> filterList, String taxperiod, Long orgid) {
        RuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod, orgid);
    }

    public static String trimTaxRate(String taxrate) {
        return RuleSettingUtils.trimTaxRate(taxrate);
    }

    /**
     * 按取数配置汇总金额写入取数明细；发票类数据源的明细 id 登记到已取数集合，被其他规则取过的记入重复取数
     */
    public static void calAmount(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, DynamicObject setting, List<QFilter> filterList,
                                 DynamicObject rule, EngineModel model, Map<String, Map<String, Object>> repeatInvoiceDataMap,
                                 DynamicObject object, List<DynamicObject> list, RuleCalcDetailParam detailParam, String taxperiod) {
        // A null suffix reads the plain field names, so unsuffixed and suffixed settings share
        // this path.
        String suffix = detailParam.getSettingSuffix() == null ? "" : detailParam.getSettingSuffix();
        String entryName = detailParam.getSettingTable();
        // Unlike setDynamicObject, this method requires an amount field, because its field name
        // and sub-entry name build the select list.
        DynamicObject amountFieldObj = setting.getDynamicObject("amountfield" + suffix);
        String amountField = amountFieldObj.getString("fieldname");
        String fieldsubname = amountFieldObj.getString("fieldsubname");
        String conditionjson = setting.getString("conditionjson" + suffix);
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            if (conditionFilter != null) {
                // For the two invoice entities, a condition that mentions taxrate is passed
                // through dealRate before it is added.
                if (("sim_vatinvoice".equals(entryName) || "sim_vatinvoice_vehicles".equals(entryName)) && conditionjson.contains("taxrate")) {
                    conditionFilter = RuleSettingUtils.dealRate(conditionFilter);
                }
                filterList.add(conditionFilter);
            }
        }
        // When the data rolls out to the same entity it is saved into and the source is input
        // invoice sign, only rows with signstatus 1 are summed.
        if (StringUtils.equals(detailParam.getRolloutEntity(), detailParam.getSaveEntity()) && "tcvat_input_invoice_sign".equals(entryName)) {
            filterList.add(new QFilter("signstatus", "=", "1"));
        }
        // With a sub-entry distinct from the entity, both the amount and the item id come from
        // that entry, so each result row is one entry row. For example, items/amount gives "id as
        // billid,items.id as itemid,items.amount as fetchvalue". Otherwise itemid equals the bill
        // id.
        boolean subEntity = StringUtils.isNotBlank(fieldsubname) && !entryName.equals(fieldsubname);
        String selectField = subEntity ? fieldsubname + "." + amountField : amountField;
        String idField = subEntity ? fieldsubname + ".id" : "id";
        String selectFields = "id as billid," + idField + " as itemid," + selectField + " as fetchvalue";
        boolean isInvoice = INVOICE_ENTITIES.contains(entryName);
        // Invoice code and number feed recordRepeat. For VAT invoice item rows, the extra item
        // columns let a repeat record carry the item's own amount, tax and goods data.
        if (isInvoice) {
            selectFields = selectFields + ",invoicecode,invoiceno";
            if ("sim_vatinvoice".equals(entryName) && subEntity && "items".equals(fieldsubname)) {
                selectFields = selectFields + ",orgid as org,baseinvoicetype,issuetime as invoicedate,items.goodsname as goodsname,"
                        + "items.goodscode as goodscode,items.taxrate as taxrate,items.amount as itemamount,items.tax as itemtax";
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entryName, selectFields, filterList.toArray(new QFilter[0]));
        boolean absolute = setting.getBoolean("absolute" + suffix);
        String ruleName = rule == null ? "" : rule.getString("name");
        String ruleId = rule == null ? "" : rule.getString("id");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal("fetchvalue");
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            if (isInvoice) {
                String itemKey = row.getString("itemid");
                // The maps are locked so that concurrent calls sharing them each see one claim per
                // item. The first rule to read an item claims it, and later rows from the same
                // rule are not repeats. Another rule's hit is recorded while the claim stays with
                // the first rule. For example, if rule A claims item 7 and rule B then reads it,
                // the repeat entry for item 7 lists B. A null rule gives the id "", so all
                // null-rule calls share one claim.
                synchronized (allInvoiceItemIdBeUsedMap) {
                    String usedBy = allInvoiceItemIdBeUsedMap.get(itemKey);
                    if (usedBy != null && !usedBy.equals(ruleId)) {
                        recordRepeat(repeatInvoiceDataMap, itemKey, row, entryName, ruleName, detailParam, value);
                    } else {
                        allInvoiceItemIdBeUsedMap.put(itemKey, ruleId);
                    }
                }
            }
            // A repeated row is still added to the total. With absolute set, rows of 100 and -30
            // sum to 130 instead of 70.
            total = total.add(absolute ? value.abs() : value);
        }
        // Only a positive rate converts the total, and the result is rounded half-up to 2 places.
        // For example, 100.123 × 7.1 = 710.8733 becomes 710.87. Without a rate, the sum keeps its
        // own scale.
        if (detailParam.getExrate() != null && detailParam.getExrate().compareTo(BigDecimal.ZERO) > 0) {
            total = total.multiply(detailParam.getExrate()).setScale(2, RoundingMode.HALF_UP);
        }
        // fetchamount keeps the raw sum, while amount is derived from it using the trimmed tax
        // rate, data type and direction.
        object.set("fetchamount", total);
        String taxRate = RuleSettingUtils.getCalculateTaxRate(setting, rule, object, trimTaxRate(detailParam.getTaxRate()), suffix);
        BigDecimal amount = RuleSettingUtils.getAmount(taxRate, setting.getString("datatype" + suffix), total, setting.getString("datadirection" + suffix));
        object.set("amount", amount);
        if (DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(detailParam.getSaveEntity())
                || DraftConstant.YBNSR_INCOME_INVOICE_DETAIL_SJJT.equals(detailParam.getSaveEntity())) {
            object.set("invoiceamount", amount);
        }
        list.add(object);
        // The caller's filter list is emptied, including any filters the caller added, so it must
        // be rebuilt before the next call.
        filterList.clear();
    }

    @SuppressWarnings("unchecked")
    private static void recordRepeat(Map<String, Map<String, Object>> repeatInvoiceDataMap, String itemKey, DynamicObject row,
                                     String entryName, String ruleName, RuleCalcDetailParam detailParam, BigDecimal value) {
        // There is one entry per item id. A later hit overwrites the descriptive fields, but rule
        // names accumulate in an insertion-ordered set.
        synchronized (repeatInvoiceDataMap) {
            Map<String, Object> repeat = repeatInvoiceDataMap.computeIfAbsent(itemKey, k -> new HashMap<>());
            // All entity names starting with sim_vatinvoice are reported under the single field
            // "invoice".
            repeat.put("field", entryName.startsWith("sim_vatinvoice") ? "invoice" : entryName);
            repeat.put("type", detailParam.getSaveEntity());
            repeat.put("invoicecode", row.get("invoicecode"));
            repeat.put("invoiceno", row.get("invoiceno"));
            // The itemamount column exists only for the VAT invoice items query. Total is item
            // amount plus tax, so both must be non-null. Other sources store the fetched value as
            // the amount.
            if (row.containsProperty("itemamount")) {
                BigDecimal amount = row.getBigDecimal("itemamount");
                BigDecimal tax = row.getBigDecimal("itemtax");
                repeat.put("org", row.get("org"));
                repeat.put("baseinvoicetype", row.get("baseinvoicetype"));
                repeat.put("invoicedate", row.get("invoicedate"));
                repeat.put("goodsname", row.get("goodsname"));
                repeat.put("goodscode", row.get("goodscode"));
                repeat.put("taxrate", row.get("taxrate"));
                repeat.put("amount", amount);
                repeat.put("taxamount", tax);
                repeat.put("total", amount.add(tax));
            } else {
                repeat.put("amount", value);
            }
            Set<String> rules = (Set<String>) repeat.computeIfAbsent("rulelist", k -> new LinkedHashSet<String>());
            rules.add(ruleName);
        }
    }

    /**
     * 未单独配置税额取数时，按税率从收入明细推算税额明细
     */
    public static List<DynamicObject> buildTaxDetail(List<DynamicObject> detailList, BigDecimal taxRate, String entityName, String type) {
        List<DynamicObject> taxList = new ArrayList<>(detailList.size());
        boolean invoice = DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(entityName);
        for (DynamicObject detail : detailList) {
            DynamicObject taxDetail = new DynamicObject(detail.getDynamicObjectType());
            for (String key : Arrays.asList("taxaccountserialno", "org", "table", "amountfield", "datatype", "datadirection",
                    "filtercondition", "conditionjson", "absolute", "taxperiod", "skssqq", "skssqz", "startdate", "enddate",
                    "taxpayertype", "suborg", "declaretype", "taxrate")) {
                if (detail.containsProperty(key)) {
                    taxDetail.set(key, detail.get(key));
                }
            }
            BigDecimal base = invoice ? detail.getBigDecimal("invoiceamount") : detail.getBigDecimal("amount");
            BigDecimal tax = base.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            taxDetail.set("fetchamount", base);
            taxDetail.set("amount", tax);
            taxDetail.set("taxamount", tax);
            if (invoice) {
                taxDetail.set("invoiceamount", tax);
            }
            taxDetail.set("type", type);
            taxList.add(taxDetail);
        }
        return taxList;
    }
}
