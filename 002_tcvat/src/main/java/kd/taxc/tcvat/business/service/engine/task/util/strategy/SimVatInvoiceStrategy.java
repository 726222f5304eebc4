/*
 * Queries output VAT invoices from sim_vatinvoice at the level of invoice lines. Lines with a
 * goods code are collected first. Then invoices that have no coded line at all are added, those
 * also restricted to issuetype "1". The caller's filters and the setting's invoice condition apply
 * to both queries. For a qualifying income rule and taxpayer type "zzsybnsr", the combined rows
 * are then narrowed by the centralised-group marks.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class SimVatInvoiceStrategy
        implements Strategy<DynamicObjectCollection, DynamicObject, List<QFilter>, String, String, String, Map<String, Object>> {
    /**
     * 销项发票
     *                                                                                       
     * @param setting                                                                        
     * @param filterList                                                                     
     * @param jzjtTag                                                
     * @param pkFieldName                                                  
     * @param taxPayerType 
     * @param customParams                                                
     * @return                                                                               
     */
    @Override
    public DynamicObjectCollection queryInvoice(DynamicObject setting, List<QFilter> filterList,
                                                String jzjtTag, String pkFieldName, String taxPayerType,Map<String,Object> customParams) {
        DynamicObjectCollection detail = new DynamicObjectCollection();
        // The caller's list is copied, so the goods-code and not-in conditions added below never
        // reach it.
        List<QFilter> detailFilters = new ArrayList<>(filterList);
        // 配码回写处理 2. 处理销项发票表头条件
        String conditionjson = setting
                .getString("invoiceconditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice");
            detailFilters.add(invoiceSettingFilter);
        }
        // Snapshot taken before the goods-code condition, so the second query can look for the
        // opposite case.
        List<QFilter> noDetailFilters = new ArrayList<>();
        noDetailFilters.addAll(detailFilters);
        // A goods code counts as present only when it is non-null, not a single space and not
        // empty.
        detailFilters.add(QFilter.isNotNull("items.goodscode").and("items.goodscode", "!=", " ").and("items.goodscode", "!=", ""));
        // The aliases itemid, amount, taxamount1, goodsname and org match the keys read by
        // InvoiceTaskUtils.setDataMapAndErrorMap.
        String selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype, items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";
        // 3. 销项发票 有配码的明细，则收集
        DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("sim_vatinvoice", selectFields, detailFilters.toArray(new QFilter[0]));
        detail.addAll(vatInvoiceCollection);
        // Ids of invoices that have at least one coded line.
        List<Object> ids = vatInvoiceCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // 4. 销项发票 如果没有配码 ,则收集
        noDetailFilters.add(new QFilter("issuetype", "=", "1"));
        noDetailFilters.add(QFilter.isNull("items.goodscode").or("items.goodscode", "=", " ").or("items.goodscode", "=", ""));
        // Excluding those ids means an invoice with both coded and uncoded lines contributes only
        // its coded lines. Only invoices with no coded line at all come back here.
        noDetailFilters.add(new QFilter("id", "not in", ids));
        DynamicObjectCollection noDetail = QueryServiceHelper.query("sim_vatinvoice", selectFields, noDetailFilters.toArray(new QFilter[0]));
        detail.addAll(noDetail);
        //集中集团处理
        String incomeRuleName = ((DynamicObject) setting.getParent()).getDynamicObjectType().getName();
        if ("tcvat_rule_income".equals(incomeRuleName) && "zzsybnsr".equals(taxPayerType) && ObjectUtils.isNotEmpty(setting.getDynamicObject("table12"))
                && "1835580761286481920".equals(setting.getDynamicObject("table12").getString("id"))) {
            // The sign table is matched on "maininvoiceid", with the invoice id as the primary
            // key.
            detail = InvoiceTaskUtils.jzjtStrategy(detail, "id",  "maininvoiceid", jzjtTag);
        }
        return detail;
    }
}
