/*
 * Carries manual adjustment rows over to newly generated draft summaries when data is re-fetched.
 * getDraftList loads the old drafts for the model's org and period, and getDraftEditList loads the
 * edit rows that point at them. The update methods then relink each edit's draftid to the matching
 * new draft and save it. Matching uses org or suborg, a rule property named by the caller, and for
 * monthly rows the taxperiod; the ybhz income variant also compares the suborg found in detail
 * tables by serial number. Helpers total the latest adjustment per row code and stamp summary
 * values onto edits as origin amounts.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class DraftEditService {


    /**
     * For each edit row, finds the old draft whose id equals its draftid, then the first new draft
     * that isOldMatchNewDraft pairs with it, and points draftid at that new draft. Edits with no
     * old or no new match keep their draftid. The whole array is saved either way, but nothing is
     * saved when any input is empty.
     */
    public static void updateNewDraftId(List<DynamicObject> newDraftList, DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr, String rulePropertyName) {
        if (CollectionUtils.isEmpty(newDraftList) || CollectionUtils.isEmpty(oldDraftList) || draftEditArr.length == 0) {
            return;
        }
        for (DynamicObject d : draftEditArr) {
            Optional<DynamicObject> oldDraftOp = oldDraftList.stream().filter(o -> d.getLong("draftid") == o.getLong("id")).findFirst();
            if (oldDraftOp.isPresent()) {
                DynamicObject oldDraft = oldDraftOp.get();
                newDraftList.stream().filter(n -> isOldMatchNewDraft(oldDraft, n, rulePropertyName)).findFirst()
                        .ifPresent(newDraft -> d.set("draftid", newDraft.getLong("id")));
            }
        }
        SaveServiceHelper.save(draftEditArr);
    }

    /**
     * Works like updateNewDraftId, but matches with isOldMatchNewYbhzIncomeDraft, using the detail
     * suborg of each side. The caller supplies the old side's serialno-to-suborg map, and the new
     * side's map is queried here from the new drafts' serial numbers. An old draft whose serialno
     * is absent from the old map matches nothing, so its edits keep their draftid.
     */
    public static void updateNewYbhzIncomeDraftId(List<DynamicObject> newDraftList, DynamicObjectCollection oldDraftList, Map<String, Long> oldDetailSerialnoMap, DynamicObject[] draftEditArr, String rulePropertyName) {
        if (CollectionUtils.isEmpty(newDraftList) || CollectionUtils.isEmpty(oldDraftList) || draftEditArr.length == 0) {
            return;
        }
        Map<String, Long> newDetailSerialnoMap = getDetailSerialnoMap(newDraftList);
        for (DynamicObject d : draftEditArr) {
            Optional<DynamicObject> oldDraftOp = oldDraftList.stream().filter(o -> d.getLong("draftid") == o.getLong("id")).findFirst();
            if (oldDraftOp.isPresent()) {
                DynamicObject oldDraft = oldDraftOp.get();
                newDraftList.stream().filter(n -> isOldMatchNewYbhzIncomeDraft(oldDraft, oldDetailSerialnoMap.get(oldDraft.getString("serialno")), n, newDetailSerialnoMap.get(n.getString("serialno")), rulePropertyName)).findFirst()
                .ifPresent(newDraft -> d.set("draftid", newDraft.getLong("id")));
            }
        }
        SaveServiceHelper.save(draftEditArr);
    }

    /**
     * Keys are summary field names, and each non-null value is added to that field. For example,
     * an entry "noneinvoiceamount" of 50 on a summary holding 100 leaves 150.
     */
    public static void addEditAmount(DynamicObject summary, Map<String,BigDecimal> rowEditAmountMap) {
        if (summary == null || CollectionUtils.isEmpty(rowEditAmountMap)) {
            return;
        }
        rowEditAmountMap.forEach((k, v) -> {
            if (null != rowEditAmountMap.get(k)) {
                summary.set(k,summary.getBigDecimal(k).add(v));
            }
        });
    }

    /**
     * Only the map's keys are used; the amounts are ignored. Each edit whose rowcode equals a key
     * gets originamount set to the summary's current amount for that key, read through
     * getSummaryAmountOfKey. The edits are changed in memory only and are not saved here.
     */
    public static void updateDraftEditOriginAmount(DynamicObject summary, Map<String,BigDecimal> rowEditAmountMap,List<DynamicObject> editList) {
        if (summary == null || CollectionUtils.isEmpty(rowEditAmountMap) || CollectionUtils.isEmpty(editList)) {
            return;
        }
        rowEditAmountMap.forEach((k, v) -> {
            editList.forEach(e -> {
                if (k.equals(e.getString("rowcode"))) {
                    e.set("originamount", getSummaryAmountOfKey(summary, k));
                }
            });

        });
    }

    /**
     * For the five account summary entity types listed, the "noneinvoiceamount" row takes its
     * origin amount from the accountingamount field; every other key or entity type reads the
     * field named by the key.
     */
    private static BigDecimal getSummaryAmountOfKey(DynamicObject summary, String k) {
        if (Arrays.asList("tcvat_account_summary", "tcvat_xgm_account_summary", "tcvat_hz_account_summary",
                "tcvat_account_sum_sjjt", "tcvat_hz_account_sum_sjjt").contains(summary.getDataEntityType().getName())
                && "noneinvoiceamount".equals(k)) {
            return summary.getBigDecimal("accountingamount");
        }
        return summary.getBigDecimal(k);
    }

    /**
     * Groups edits by rowcode and then by adjusttype, keeps only the newest edit (by createtime)
     * in each group, and sums their tzszh per rowcode. For example, rowcode "1" with type A edits
     * of 10 (older) and 30 (newer) plus one type B edit of 5 gives {"1": 35}.
     */
    public static Map<String, BigDecimal> getEditAmountBeforeReFetch(List<DynamicObject> summaryEditList) {
        Map<String, BigDecimal> result = new HashMap<>();
        if (CollectionUtils.isEmpty(summaryEditList)) {
            return result;
        }
        Map<String, List<DynamicObject>> rowcodeMap = summaryEditList.stream().collect(Collectors.groupingBy(s -> s.getString("rowcode")));
        rowcodeMap.forEach((key, value) -> {
            Map<String, List<DynamicObject>> adjusttypeMap = value.stream().collect(Collectors.groupingBy(v -> v.getString("adjusttype")));
            adjusttypeMap.forEach((k, v) -> {
                Optional<DynamicObject> op = v.stream().max(Comparator.comparing(a -> a.getDate("createtime")));
                if (op.isPresent()) {
                    DynamicObject obj = op.get();
                    if (result.containsKey(key)) {
                        result.put(key, result.get(key).add(obj.getBigDecimal("tzszh")));
                    } else {
                        result.put(key, obj.getBigDecimal("tzszh"));
                    }
                }
            });
        });

        return result;
    }


    /**
     * Finds the first old draft that matches the given new draft and returns every edit row whose
     * draftid is that old draft's id. It returns an empty list when there is no match or no input.
     */
    public static List<DynamicObject> matchDraftEditList(DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr,  DynamicObject newDraft, String rulePropertyName) {
        if (draftEditArr.length == 0 || CollectionUtils.isEmpty(oldDraftList)) {
            return new ArrayList<>();
        }
        Optional<DynamicObject> oldDraft = oldDraftList.stream().filter(d -> isOldMatchNewDraft(d, newDraft, rulePropertyName)).findFirst();
        if (oldDraft.isPresent()) {
            return Arrays.stream(draftEditArr).filter(d -> oldDraft.get().getLong("id") == d.getLong("draftid")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * The ybhz income counterpart of matchDraftEditList. The caller passes the new draft's detail
     * suborg, while each old draft's detail suborg is looked up by its serialno in
     * oldDetailSerialnoMap.
     */
    public static List<DynamicObject> matchYbhzIncomeDraftEditList(DynamicObjectCollection oldDraftList, Map<String, Long> oldDetailSerialnoMap , DynamicObject[] draftEditArr, DynamicObject newDraft, Long newDetailOrg, String rulePropertyName) {
        if (draftEditArr.length == 0 || CollectionUtils.isEmpty(oldDraftList)) {
            return new ArrayList<>();
        }
        Optional<DynamicObject> oldDraft = oldDraftList.stream()
                .filter(d -> isOldMatchNewYbhzIncomeDraft(d, oldDetailSerialnoMap.get(d.getString("serialno")), newDraft, newDetailOrg, rulePropertyName))
                .findFirst();
        if (oldDraft.isPresent()) {
            return Arrays.stream(draftEditArr).filter(d -> oldDraft.get().getLong("id") == d.getLong("draftid")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * A match needs a known old detail suborg equal to the new one, the same suborg string on both
     * drafts, and equal rule property values. A null oldDetailOrg always yields false.
     */
    private static boolean isOldMatchNewYbhzIncomeDraft(DynamicObject oldDraft, Long oldDetailOrg, DynamicObject newDraft, Long newDetailOrg, String rulePropertyName) {
        return oldDetailOrg != null && oldDetailOrg.equals(newDetailOrg)
                && newDraft.getString("suborg").equals(oldDraft.getString("suborg"))
                && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName));
    }

    /**
     * The checks run in this order, so entities that carry both taxperiod and suborg are compared
     * by org and period, not by suborg. The property checks look at whether both entity types
     * declare the field.
     */
    private static boolean isOldMatchNewDraft(DynamicObject oldDraft, DynamicObject newDraft, String rulePropertyName) {
        if (newDraft.containsProperty("taxperiod") && oldDraft.containsProperty("taxperiod")) {
            // 月度数据
            return newDraft.getString("org").equals(oldDraft.getString("org")) && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName)) && newDraft.getString("taxperiod").equals(oldDraft.getString("taxperiod"));
        } else if (newDraft.containsProperty("suborg") && oldDraft.containsProperty("suborg")) {
            // This branch is for summary entities without taxperiod; suborg alone identifies the
            // taxpayer here.
            return newDraft.getString("suborg").equals(oldDraft.getString("suborg")) && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName));
        } else {
            return newDraft.getString("org").equals(oldDraft.getString("org")) && newDraft.get(rulePropertyName).equals(oldDraft.get(rulePropertyName));
        }
    }

    /**
     * Builds a map from serial number to suborg using the accounting detail table and then the
     * invoice detail table. Within one query, the first row for a serial number wins. A serial
     * number found in both tables keeps the invoice detail's suborg, because that map is applied
     * last.
     */
    public static Map<String, Long> getDetailSerialnoMap(List<DynamicObject> summary) {
        Map<String, Long> result = new HashMap<>();
        Set<String> serialnoSet = summary.stream().map(e -> e.getString("serialno")).collect(Collectors.toSet());
        DynamicObjectCollection query1 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, "taxaccountserialno,suborg", new QFilter[]{
                new QFilter("taxaccountserialno", "in", serialnoSet)
        });
        // 合并表内已生成成品数据桶中yb3种入账桶的业务明细中的纳税主体  集合
        if (query1 != null && query1.size() > 0) {
            result.putAll(query1.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        DynamicObjectCollection query2 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, "taxaccountserialno,suborg", new QFilter[]{
                new QFilter("taxaccountserialno", "in", serialnoSet)
        });
        if (query2 != null && query2.size() > 0) {
            result.putAll(query2.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        return result;
    }

    /**
     * Uses load instead of query so the returned edit objects can be modified and passed to
     * SaveServiceHelper.save by the update methods. Only the listed fields are populated.
     */
    public static DynamicObject[] getDraftEditList(DynamicObjectCollection draftList) {
        if (CollectionUtils.isEmpty(draftList)) {
            return new DynamicObject[0];
        }
        List<Long> idList = draftList.stream().map(i -> i.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("draftid", "in", idList);
        return BusinessDataServiceHelper.load(DraftConstant.TCVAT_DRAFT_EDIT, "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber,drafttype,creator,createtime,taxorg_id,creator_id", new QFilter[]{qFilter});
    }



    /**
     * Returns an empty collection unless the custom "calcType" entry equals "refetch", so edits
     * are carried over only on re-fetch. The three taxpayer types listed use the summary tables
     * filtered by date range; every other type uses the monthly tables filtered by taxperiod.
     */
    public static DynamicObjectCollection getDraftList(TcvatEngineModel model, DraftMetaDataInfo meta) {
        DynamicObjectCollection draftList = null;
        if (!model.getCustom().containsKey("calcType") || model.getCustom().get("calcType") == null || (model.getCustom().get("calcType") != null && !"refetch".equals(model.getCustom().get("calcType")))) {
            return new DynamicObjectCollection();
        }
        if (Arrays.asList("zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg").contains(model.getCustom().get("taxpayertype"))) {
            draftList = doQueryHzDraftData(model, meta);
        } else {
            draftList = doQueryDraftData(model, meta);
        }
        return draftList;
    }

    private static DynamicObjectCollection doQueryHzDraftData(TcvatEngineModel model, DraftMetaDataInfo meta) {
        DynamicObjectCollection draftList;
        // The taxpayer type is read from the custom key "taxPayerType", a key separate from
        // "taxpayertype" checked in getDraftList.
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        String orgId = model.getOrgId();
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // 这里需要根据开始时间结束时间过滤
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Drafts must have exactly the same start and end dates as the model; overlapping periods
        // are not matched.
        QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        // Matches both the type and the type with "zzs" removed, so "zzsybnsr_ybhz" also finds
        // rows stored as "ybnsr_ybhz".
        QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));// 增加老id的过滤
        // Deduction and wait-deduct summaries select deductiontype instead of ruleid and have no
        // serialno. The jt deduction sum adds suborg, and all other entities select ruleid, suborg
        // and serialno for the matching above.
        if (Arrays.asList("tcvat_hz_deduction_sum", "tcvat_hz_wait_deduct_sum", "tcvat_hzwaitdeduct_sum_jt").contains(meta.getAccountMetaDataName())) {
            draftList = QueryServiceHelper.query(meta.getAccountMetaDataName(), "id,deductiontype,startdate,enddate,org", new QFilter[]{orgFilter, payerTypeFilter, skssqqzFilter});
        } else if (Collections.singletonList("tcvat_hz_deduction_sum_jt").contains(meta.getAccountMetaDataName())) {
            draftList = QueryServiceHelper.query(meta.getAccountMetaDataName(), "id,deductiontype,startdate,enddate,org,suborg", new QFilter[]{orgFilter, payerTypeFilter, skssqqzFilter});
        } else {
            draftList = QueryServiceHelper.query(meta.getAccountMetaDataName(), "id,ruleid,startdate,enddate,org,suborg,serialno", new QFilter[]{orgFilter, payerTypeFilter, skssqqzFilter});
        }
        return draftList;
    }

    private static DynamicObjectCollection doQueryDraftData(TcvatEngineModel model, DraftMetaDataInfo meta) {
        DynamicObjectCollection draftList;
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
        // Takes the first seven characters of the start and end dates as "yyyy-MM" and compares
        // taxperiod as strings. This is inclusive on both ends, and string order equals month
        // order for that fixed-width format.
        QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0,7))
                .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0,7)));
        // Further restricts drafts to the deadline value that DraftEngineEnum derives from the
        // model.
        QFilter deadLineFilter = new QFilter("deadline", QCP.equals, DraftEngineEnum.getDeadLine(model));
        String metaName = meta.getAccountMetaDataName();
        // These deduction entities select deductiontype and no ruleid or serialno; every other
        // monthly entity selects ruleid and serialno.
        if (Arrays.asList("tcvat_deduction_summary", "tcvat_wait_deduct_summary", "tcvat_deduction_sum_sjjt", "tcvat_waitdeduct_sum_sjjt").contains(metaName)) {
            draftList = QueryServiceHelper.query(metaName, "id,deductiontype,taxperiod,org",new QFilter[]{orgFilter, periodFilter, deadLineFilter});
        } else {
            draftList = QueryServiceHelper.query(metaName, "id,ruleid,taxperiod,org,serialno",new QFilter[]{orgFilter, periodFilter, deadLineFilter});
        }
        return draftList;
    }

}
