/*
 * Helpers for the output-invoice rule calculation: they build organisation and tax-rate QFilters,
 * pick a query strategy by the invoice entity configured in a rule setting, and track which
 * invoice items rules have already used. queryInvoiceOutPutList renames org filters and hands the
 * filter list to an InvoiceContext, whose strategy returns rows aliased as itemid, amount,
 * taxamount1 and so on. setDataMapAndErrorMap and setInvoicedataMapAndErrorMap consume those
 * aliases. The caller-owned maps persist across rules, so a second rule touching the same item is
 * recorded as a duplicate. jzjtStrategy narrows a result set by the centralised-group marks stored
 * in tcvat_output_invoice_sign.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.DefaultStraegy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.InvoiceContext;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.SimVatInvoiceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.SimVatInvoiceVehiclesStrategy;

public class InvoiceTaskUtils {
    /**
     * Single static instance shared by every setRateFilter call; it supplies the rate strings
     * placed in the "in" list.
     */
    private static RuleSettingUtils ruleSettingUtils=new RuleSettingUtils();
    
    /**
     * 组装组织过滤条件，按组织关系取过滤范围
     * @param fitterList
     * @param model
     * @param map
     * @param entryName
     * @param orgid
     */
    public static void setOrgFilter(List<QFilter> fitterList, EngineModel model, Map<String, String> map, String entryName,Long orgid) {
        // When the mapping has no "orgstate" entry, nothing is appended and filterList is left
        // unchanged.
        String org = map.get("orgstate");
        if (null != org) {
            // The relation map is read from the model's custom data under "OrgRelationMap" and
            // passed on without any null check here.
            Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>)model.getCustom().get("OrgRelationMap");
            String entityKey=entryName;
            // A dotted path picks the entity key from its first segment; for example "a.b" gives
            // entityKey "a". A path without a dot keeps entryName.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey=split[0];
            }
            QFilter qfilter =
                EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, entryName, entityKey, org);
            fitterList.add(qfilter);
        }
    }

    
    /**
     * 税率过滤条件处理，兼容调整前的历史税率
     * 
     * @param filterList
     * @param property
     * @param rate
     */
    public static void setRateFilter(List<QFilter> filterList, String property, BigDecimal rate,
        Boolean differenceinvoice,String entryName) {
        // Appends the single QFilter that the overload below builds.
        filterList.add(setRateFilter(property, rate, differenceinvoice,entryName));
    }
    
    /**
     * 税率过滤条件处理，兼容调整前的历史税率
     * 
     * @param property
     * @param rate
     * @return 
     */
    public static QFilter setRateFilter(String property, BigDecimal rate,
        Boolean differenceinvoice,String tableNumber) {
        List<String> currentRuleRate = new ArrayList<>(10);
        // The list starts with whatever getRateScaleList returns for the rate's own string form.
        currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList(rate.toString())));
        // tableNumber must not be null. differenceinvoice is unboxed here, so it must not be null
        // when the table is sim_vatinvoice.
        if (tableNumber.equals("sim_vatinvoice") && differenceinvoice) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList("0")));
        }
        // The comparison uses doubleValue, so scale does not matter: rate 0.130 has toString
        // "0.130" but doubleValue 0.13, so it takes this branch.
        if (0 == Double.compare(0.13d, rate.doubleValue())) {
            // For rate 0.13 the "in" list also takes the forms for 0.16 and 0.17, so earlier
            // invoices billed at those rates still match.
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Arrays.asList("0.16","0.17")));
        } else if (0 == Double.compare(0.10d, rate.doubleValue())) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList("0.11")));
        } else if (0 == Double.compare(0.09d, rate.doubleValue())) {
            // For rate 0.09 the forms for 0.1 and 0.11 are added. For 0.10 only 0.11 is added;
            // other rates get no extra values.
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Arrays.asList("0.1","0.11")));
        } else if (0 == Double.compare(0d, rate.doubleValue())) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList("0")));
        }
        // Values can repeat, for example "0" from both the difference-invoice step and the zero
        // branch. That is harmless inside an "in" condition.
        return new QFilter(property, "in", currentRuleRate);
    }
    
    /**
     * 按发票来源选择查询策略，查询发票数据
     * 
     * @param filterList
     * @param taxPayerType 
     * @param setting
     * @return
     */
    public static DynamicObjectCollection queryInvoiceOutPutList(List<QFilter> filterList, String taxPayerType, DynamicObject setting, String filterIdName, String jzjtTag, Map<String, Object> customParams) {
        //销项发票单据主键id org  字段名不一致
        for (QFilter qFilter : filterList) {
            // The rename changes the caller's QFilter objects in place.
            // SimVatInvoiceVehiclesStrategy keeps only filters whose property is "taxorg", so an
            // org filter that still said "orgid" would be dropped there.
            if ("orgid".equals(qFilter.getProperty())) {
                qFilter.__setProperty("taxorg");
            }
        }
        // The setting must carry a table12 object; its name selects the strategy.
        DynamicObject table = setting.getDynamicObject("table12");
        String entryName = table.getString("name");
        InvoiceContext context = null;
        if("sim_vatinvoice".equals(entryName)){
            context=new InvoiceContext(new SimVatInvoiceStrategy());
        }
        if("sim_vatinvoice_vehicles".equals(entryName)){
            context=new InvoiceContext(new SimVatInvoiceVehiclesStrategy());
        }
        // Any entity name other than the two above falls back to DefaultStraegy.
        if(null == context){
            context = new InvoiceContext(new DefaultStraegy());
        }
        
        // Arguments are forwarded by position: jzjtTag arrives third and filterIdName fourth in
        // each strategy's queryInvoice.
        DynamicObjectCollection detail = context.executeStrategy(setting, filterList, jzjtTag, filterIdName, taxPayerType, customParams);
        return detail;
    }
    
    public static void setDataMapAndErrorMap(DynamicObject invoice, Map<String, String> dataMap,
        Map<String, Map<String, Object>> errorMap,DynamicObject rule,Map<String,String> invoiceTypeIdMap) {
        // "itemid" is the alias both invoice strategies give to the detail row id, so this key
        // identifies one invoice line.
        String entryId = invoice.getString("itemid");
        String entryIdData = dataMap.get(entryId);
        // A non-null entry means an earlier rule already used this line, so the line is recorded
        // as a duplicate.
        if (null != entryIdData) {
                Map<String, Object> map = errorMap.computeIfAbsent(entryId, k -> new HashMap<String, Object>());
                map.put("type", rule.getDataEntityType().getName());
                map.put("field", "invoice");
                //存 发票 详细信息 发票代码，发票号码，品名，配码，类型
                map.put("goodsname", invoice.getString("goodsname"));
                map.put("goodscode", invoice.getString("goodscode"));
                map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
                map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
                map.put("invoicedate", invoice.getDate("invoicedate"));
                map.put("invoicecode", invoice.get("invoicecode"));
                map.put("invoiceno", invoice.get("invoiceno"));
                map.put("taxrate", invoice.get("taxrate"));
                //存 金额 = 不含税金额 + 税额 = 价税合计
                map.put("amount", invoice.getBigDecimal("amount"));
                map.put("taxamount", invoice.getBigDecimal("taxamount1"));
                // total is amount plus taxamount1; for example 100 + 13 gives 113. A null in
                // either value makes this addition throw.
                map.put("total",  ((BigDecimal)map.get("amount")).add((BigDecimal)map.get("taxamount") ));
                
                map.put("org", invoice.getString("org"));
                // The rule list accumulates across calls. If rules A, B and C use the same line in
                // turn, the set ends as {A, B, C}, because each call adds the previous owner and
                // the current rule.
                Set<String> set = (Set<String>)map.computeIfAbsent("rulelist", k -> new HashSet<String>());
                set.add(entryIdData);
                set.add(rule.getString("name"));
        }
        //存放已使用过的  销项发票字段id
        dataMap.put(entryId,  rule.getString("name"));
    }
    
    /**
     * 发票数据 去重设置
     * @param invoice
     * @param allInvoiceItemIdBeUsedMap
     * @param repeatInvoiceDataMap
     * @param rule
     * @param invoiceTypeIdMap
     */
    public static void setInvoicedataMapAndErrorMap(DynamicObject invoice, Map<String, String> allInvoiceItemIdBeUsedMap,
        Map<String, Map<String, Object>> repeatInvoiceDataMap,DynamicObject rule,Map<String,String> invoiceTypeIdMap) {
        // Same bookkeeping as setDataMapAndErrorMap, but the line id is read from "itemsid" and
        // the results go into the caller's separate used-item and repeat maps.
        String entryId = invoice.getString("itemsid");
        String entryIdData = allInvoiceItemIdBeUsedMap.get(entryId);
        if (null != entryIdData) {
                Map<String, Object> map = repeatInvoiceDataMap.computeIfAbsent(entryId, k -> new HashMap<String, Object>());
                map.put("type", rule.getDataEntityType().getName());
                map.put("field", "invoice");
                //存 发票 详细信息 发票代码，发票号码，品名，配码，类型
                map.put("goodsname", invoice.getString("goodsname"));
                map.put("goodscode", invoice.getString("goodscode"));
                map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
                map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
                map.put("invoicedate", invoice.getDate("invoicedate"));
                map.put("invoicecode", invoice.get("invoicecode"));
                map.put("invoiceno", invoice.get("invoiceno"));
                map.put("taxrate", invoice.get("taxrate"));
                //存 金额 = 不含税金额 + 税额 = 价税合计
                map.put("amount", invoice.getBigDecimal("amount"));
                map.put("taxamount", invoice.getBigDecimal("taxamount1"));
                map.put("total",  ((BigDecimal)map.get("amount")).add((BigDecimal)map.get("taxamount") ));
                map.put("org", invoice.getString("org"));
                Set<String> set = (Set<String>)map.computeIfAbsent("rulelist", k -> new HashSet<String>());
                // As above, the set gains the previous user and the current rule, so it lists
                // every rule that used the line.
                set.add(entryIdData);
                set.add(rule.getString("name"));
        }
        //存放已使用过的  销项发票字段id
        allInvoiceItemIdBeUsedMap.put(entryId,  rule.getString("name"));
    }
    
    /**
     * 集中集团处理：1只取已标记集中集团的发票；其他只取未标记集中集团的发票
     * @param simInvoiceCollection
     * @param invoicePkIdFieldName 主表字段名称
     * @param invoiceIdFieldName 标记表中的发票id字段名称
     * @param jzjtTag 集中集团标识
     * @return
     */
   public static DynamicObjectCollection jzjtStrategy(DynamicObjectCollection simInvoiceCollection, String invoicePkIdFieldName, String invoiceIdFieldName, String jzjtTag) {
       // Primary keys are read as longs for the "in" query. Later they are compared as strings
       // against the sign rows.
       List<Long> simInvoiceIdList = simInvoiceCollection.stream().map(s -> s.getLong(invoicePkIdFieldName)).collect(Collectors.toList());
       DynamicObjectCollection simInvoiceSignCollection = QueryServiceHelper.query("tcvat_output_invoice_sign"
               , invoiceIdFieldName, new QFilter[]{new QFilter(invoiceIdFieldName, "in", simInvoiceIdList), new QFilter("jzjtsign", "=", "1")});
       // Used as a set of marked ids; the merge function keeps the first entry when several sign
       // rows point at the same invoice.
       Map<String, String> mainInvoiceIdMap = simInvoiceSignCollection.stream().collect(Collectors.toMap(k -> k.getString(invoiceIdFieldName),
               v -> v.getString(invoiceIdFieldName), (k1, k2) -> k1));
       // Tag "1" keeps only marked invoices. Any other tag, including null, keeps only unmarked
       // ones. Input order is preserved.
       return simInvoiceCollection.stream().filter(d ->
               "1".equals(jzjtTag) ? mainInvoiceIdMap.containsKey(d.getString(invoicePkIdFieldName)) : !mainInvoiceIdMap.containsKey(d.getString(invoicePkIdFieldName)))
               .collect(Collectors.toCollection(DynamicObjectCollection::new));
   }
}
