/*
 * Fallback invoice query used for entities other than the two sim_vatinvoice strategies. The
 * search settings arrive in customParams. It adds the rule's header condition to the caller's
 * filter list and snapshots the list. It then adds rule-specific and ledger filters and queries
 * matching ids. Next it appends rows without detail entries, which ruleService finds from the
 * snapshot and the ids already found. Finally the combined collection passes through the
 * centralised-group filter when the rule and taxpayer type qualify.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;

public class DefaultStraegy
        implements Strategy<DynamicObjectCollection, DynamicObject, List<QFilter>, String, String, String, Map<String, Object>> {
    /**
     * Each strategy instance owns its own RuleService.
     */
    private RuleService ruleService = new RuleService();
    //需要做集中集团处理的纳税人类型
    private final Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr", "zzsybnsr_hz_zjg", "zzsybnsr_ybhz", "zzsybnsr_yz_zjg");

    @Override
    public DynamicObjectCollection queryInvoice(DynamicObject setting, List<QFilter> filterList, String taxRate, String filterIdName, String pkFieldName, Map<String, Object> customParams) {
        String amountName = (String)customParams.get("amountName");
        String entryName = (String)customParams.get("entityname");
        String conditionjson = (String)customParams.get("conditionjson");
        String entityType = (String)customParams.get("entityType");
        String fieldName = (String)customParams.get("fieldName");
        // A missing "differenceinvoice" entry is treated as FALSE, so later calls never receive
        // null.
        Boolean differenceInvoice = null != customParams.get("differenceinvoice") ? (Boolean)customParams.get("differenceinvoice") : Boolean.FALSE;
        String startDate = (String)customParams.get("startDate");
        String endDate = (String)customParams.get("endDate");
        // Both dates are parsed from strings in customParams before being passed to the ledger
        // filter.
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        String entryId = (String)customParams.get("entityid");
        String ruleEntry = (String)customParams.get("ruleEntry");
        // The taxpayer type is taken from customParams, not from a positional parameter.
        String taxPayerType = (String)customParams.get("taxPayerType");
        // 1.处理财务表头条件
        QFilter conditionFilters = ruleService.parseCondition(conditionjson, entryName);
        if (conditionFilters != null) {
            // This appends to the caller's list, so the header condition stays in that list after
            // the call returns.
            filterList.add(conditionFilters);
        }
        //单独记录上面的条件，用来查询没有分录的发票
        List<QFilter> noDetailFilters = new ArrayList<>(filterList);
        // The three flags are true only for entity types in qtfpIncomeRuleList. The first two need
        // sim_vatinvoice with fieldName otherinvoiceamount or othertaxamount; the third needs
        // either field on sim_vatinvoice_vehicles.
        boolean isQtfpqsAndXxsr = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Objects.equals(fieldName, 
            "otherinvoiceamount") && Objects.equals(entryName, "sim_vatinvoice");
        boolean isQtfpseAndXxse = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Objects.equals(fieldName, 
            "othertaxamount") && Objects.equals(entryName, "sim_vatinvoice");
        boolean isWkpseAndXxse = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && 
            Arrays.asList("otherinvoiceamount", "othertaxamount").contains(fieldName) 
            && Objects.equals(entryName, "sim_vatinvoice_vehicles");
        ruleService.addRuleFilter(entityType, entryName, differenceInvoice, taxRate, isQtfpqsAndXxsr, isQtfpseAndXxse, isWkpseAndXxse, filterList);
        //处理财务数据条件
        ruleService.setGlFilter(entryName, amountName, start, end, filterList);
        // 查询那些具有详细发票信息的发票 sim_vatinoice
        DynamicObjectCollection detailCollection = QueryServiceHelper.query(entryName, filterIdName, filterList.toArray(new QFilter[0]));
        String finalFilterId = filterIdName;
        // These ids are passed on so that queryNoDetailIds can work against the invoices already
        // found.
        List<Long> detailIds = detailCollection.stream().map(id -> id.getLong(finalFilterId)).collect(Collectors.toList());
        //处理不存在分录的sim_vatinvoice单据
        DynamicObjectCollection noSubEntryDetails = ruleService.queryNoDetailIds(entryName, differenceInvoice, isQtfpqsAndXxsr, isQtfpseAndXxse,
            taxRate, detailIds, noDetailFilters, filterIdName);
        // The no-detail rows are appended after the detail rows, so the collection holds the
        // detail results first.
        detailCollection.addAll(noSubEntryDetails);
        //集中集团处理(1只取已标记集中集团的发票；其他只取未标记集中集团的发票)
        detailCollection = simVatInvoiceHandler(entryId, entryName, ruleEntry, taxPayerType, filterIdName, setting, detailCollection);
        return detailCollection;
    }

    /**
     * 集中集团处理
     *
     * @param entryId
     * @param entryName
     * @param ruleEntry
     * @param taxPayerType
     * @param filterIdName
     * @param ruleObj
     * @param detailCollection
     * @return
     */
    public DynamicObjectCollection simVatInvoiceHandler(String entryId, String entryName, String ruleEntry, String taxPayerType, String filterIdName,
        DynamicObject ruleObj, DynamicObjectCollection detailCollection) {
        if (entryName.equals("sim_vatinvoice") && "tcvat_rule_income".equals(ruleEntry) && TEMPLATETYPE.contains(taxPayerType) && "1835580761286481920".equals(entryId)) {
            // When ruleObj is null the tag is not "1", so jzjtStrategy keeps only unmarked
            // invoices. The sign table is matched on "subinvoiceid".
            detailCollection = InvoiceTaskUtils.jzjtStrategy(detailCollection, filterIdName, "subinvoiceid", ruleObj != null ? ruleObj.getString("jzjt") : "");
        }
        return detailCollection;
    }
}
