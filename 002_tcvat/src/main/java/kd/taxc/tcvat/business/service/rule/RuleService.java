/*
 * Builds and adjusts the query filters and lookups used when a VAT rule is run against source
 * records such as invoices, vouchers and ledger balances. Callers pass one mutable List<QFilter>
 * to addRuleFilter, setDateFilter and setGlFilter. The first two append to it. setGlFilter
 * rewrites, in place, filters on period.begindate that are already in the list. parseCondition
 * turns a stored rule condition JSON into one QFilter, and queryNoDetailIds reuses the gathered
 * filters on a copy to find sim_vatinvoice records without a goods code. The remaining methods
 * resolve the rule behind a draft serial number, an organisation's taxpayer type and the id path
 * to filter on, and run a NewRuleSettingTask on the shared thread pool, blocking until it returns.
 */
package kd.taxc.tcvat.business.service.rule;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb.NssbHzDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.sjjt.SjjtHzDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.nssb.NssbXgmnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt.SjjtXgmnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.nssb.NssbYbnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt.SjjtYbnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleService {
    private static final Log logger = LogFactory.getLog(RuleService.class);
    /**
     * Divisor that turns percentage text into a decimal rate, e.g. 13 becomes 0.13.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * Appends conditions to filterList that depend on the source entity: a goods code for
     * sim_vatinvoice lines, status 0 or 3 for tdm_invoice_output, and a rate condition on the line
     * field items.taxrate or on the header field taxrate, chosen by the flags. If both a line-rate
     * flag and isWkpseAndXxse are true, two rate filters are added.
     */
    public void addRuleFilter(String entityType, String entryName, Boolean differenceInvoice, String taxRate, boolean isQtfpqsAndXxsr, boolean isQtfpseAndXxse, boolean isWkpseAndXxse, List<QFilter> filterList) {
        if (entryName.equals("sim_vatinvoice")) {
            // The goods code must be non-null, not a single space and not empty; queryNoDetailIds
            // applies the inverse of this test.
            filterList.add(QFilter.isNotNull("items" + "." + "goodscode").and("items" + "." + "goodscode", "!=", " ").and("items" + "." + "goodscode", "!=", ""));
        }
        if (entryName.equals("tdm_invoice_output")) {
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList(new String[]{"0", "3"})));
        }
        // Stays zero when taxRate is blank, so a set rate flag still adds a rate filter, against
        // 0.
        BigDecimal bigDecimal = BigDecimal.ZERO;
        if (StringUtils.isNotBlank(taxRate)) {
            taxRate = NewRuleSettingUtils.trimTaxRate(taxRate);
            // After trimming, "13%" gives 13 / 100 = 0.13 at scale 2, and "10" gives 0.1, padded
            // to 0.10. "6.25%" gives 0.0625 and keeps scale 4, because setScale only raises the
            // scale and never cuts digits. Text that is not numeric throws NumberFormatException.
            bigDecimal = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
            bigDecimal = bigDecimal.setScale(Math.max(2, bigDecimal.scale()));
        }
        if (isQtfpqsAndXxsr || isQtfpseAndXxse) {
            InvoiceTaskUtils.setRateFilter(filterList, "items" + "." + "taxrate", bigDecimal, differenceInvoice, entryName);
            logger.info("1 税率配置条件" + JsonUtil.toJson(filterList.toString()));
        }
        if (isWkpseAndXxse) {
            InvoiceTaskUtils.setRateFilter(filterList, "taxrate", bigDecimal, differenceInvoice, entryName);
            logger.info("2 税率配置条件" + JsonUtil.toJson(filterList.toString()));
        }
        // The sign-status condition applies only when the rule targets one of these two roll-out
        // detail entities and the source is the input invoice signing entity.
        if (Arrays.asList(new String[]{"tcvat_accdetail_rollout", "tcvat_hz_accdetail_rout"}).contains(entityType)) {
            //只查询签收成功发票
            if (StringUtils.equals("tcvat_input_invoice_sign", entryName)) {
                QFilter filter = new QFilter("signstatus", "=", "1");
                filterList.add(filter);
            }
        }
    }

    /**
     * A new QFilter is built on each call, so a caller can chain and/or onto it without affecting
     * other callers.
     */
    public QFilter specialInvoiceInitQFilter() {
        return new QFilter("baseinvoicetype.number", "in", Arrays.asList(new String[]{"2", "4", "27"}));
    }

    /**
     * Splits rulePurpose on commas, drops blank parts (so "a,,b" yields two items), maps each part
     * through getItemByName of ruleEntity's rulepurpose multi-combo property, and joins the
     * results with the Chinese enumeration comma. If either argument is blank it returns an empty
     * string without reading metadata.
     */
    public String getRulePurposeName(String ruleEntity, String rulePurpose) {
        if (!StringUtils.isBlank(ruleEntity) && !StringUtils.isBlank(rulePurpose)) {
            MulComboProp rulepurposeProp = (MulComboProp) (Object) MetadataServiceHelper.getDataEntityType(ruleEntity).getProperty("rulepurpose");
            return Arrays.stream(rulePurpose.split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotBlank).map(rulepurposeProp::getItemByName).collect(Collectors.joining("、"));
        }
        return "";
    }

    /**
     * True when entity equals the INCOME account metadata name of any of the six Sjjt/Nssb draft
     * enums for Ybnsr, Hz and Xgmnsr.
     */
    public boolean isIncomeRuleSumEntry(String entity) {
        return SjjtYbnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) || NssbYbnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity)
                || NssbHzDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) || SjjtHzDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity)
                || NssbXgmnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity) || SjjtXgmnsrDraftMetaDataEnum.INCOME.getAccountMetaDataName().equals(entity);
    }

    /**
     * Same check against the PERPRE names, but only the four Ybnsr and Hz enums are consulted, so
     * the Xgmnsr names give false.
     */
    public boolean isPatialPerpayRuleSumEntry(String entity) {
        return SjjtYbnsrDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity) || NssbYbnsrDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity)
                || NssbHzDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity) || SjjtHzDraftMetaDataEnum.PERPRE.getAccountMetaDataName().equals(entity);
    }

    /**
     * Acts only when GetGLBalanceCommonUtil.conditionCheck accepts the entry and amount field.
     * Amount names starting with begin anchor on the last day of start's month, and names starting
     * with end anchor on the last day of end's month. Filters other than period.begindate with <=
     * or >= are left alone, and nothing is added if none match.
     */
    public void setGlFilter(String entryName, String amountName, Date start, Date end, List<QFilter> filterList) {
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName, amountName);
        if (isBeginOrEnd) {
            if (StringUtil.startsWith(amountName, "begin")) {
                for (QFilter filter : filterList) {
                    // For a begin amount, the upper bound becomes endperiod.begindate after that
                    // month-end, or endperiod.begindate null. The second test below then no longer
                    // matches this filter, because its property has changed.
                    if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
                        filter.__setProperty("endperiod.begindate");
                        filter.__setCP(">");
                        filter.__setValue(DateUtils.getLastDateOfMonth(start));
                        filter.or("endperiod.begindate", "is null", (Object) null);
                    }
                    // The lower bound becomes period.enddate equal to that month-end, or'ed with
                    // period.enddate before it; in effect period.enddate <= the month-end.
                    if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                        filter.__setProperty("period.enddate");
                        filter.__setCP("=");
                        filter.__setValue(DateUtils.getLastDateOfMonth(start));
                        filter.or(new QFilter("period.enddate", "<", DateUtils.getLastDateOfMonth(start)));
                    }
                }
            }
            if (StringUtil.startsWith(amountName, "end")) {
                for (QFilter filter : filterList) {
                    // For an end amount the roles swap: the lower bound becomes
                    // endperiod.begindate after end's month-end, or null.
                    if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                        filter.__setProperty("endperiod.begindate");
                        filter.__setCP(">");
                        filter.__setValue(DateUtils.getLastDateOfMonth(end));
                        filter.or("endperiod.begindate", "is null", (Object) null);
                    }
                    // The upper bound keeps its <= operator but now applies to period.enddate with
                    // end's month-end as the value.
                    if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
                        filter.__setProperty("period.enddate");
                        filter.__setValue(DateUtils.getLastDateOfMonth(end));
                    }
                }
            }
        }
    }

    /**
     * A null dataField adds nothing.
     */
    public void setDateFilter(String dataField, String entityType, String entryName, String taxperiod, Date firstDayOfMonth, Date lastDayOfMonth, List<QFilter> filterList) {
        if (null != dataField) {
            // This bill is matched on one exact instant: firstDayOfMonth is formatted to seconds
            // and parsed back, instead of getting a month range.
            if (StringUtils.equals("til_in_transfer_out_bill", entryName)) {
                QFilter periodFilter = new QFilter(dataField, "=", DateUtils.stringToDate(DateUtils.format(firstDayOfMonth, "yyyy-MM-dd HH:mm:ss")));
                filterList.add(periodFilter);
            } else {
                // Other sources get an inclusive range. When dataField is period.begindate, this
                // is the >=/<= pair that setGlFilter can later rewrite.
                QFilter startFilter = new QFilter(dataField, ">=", firstDayOfMonth);
                QFilter endFilter = new QFilter(dataField, "<=", lastDayOfMonth);
                filterList.add(startFilter);
                filterList.add(endFilter);
            }
        }
    }

    /**
     * Returns null when the JSON is blank or FilterBuilderUtils builds nothing, so callers must
     * null-check the result.
     */
    public QFilter parseCondition(String conditionjson, String entryName) {
        QFilter conditionFilters = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(conditionjson)) {
            // Voucher and balance conditions that mention assgrp are rewritten by the dispatched
            // RuleFilterService.setAssgrpConditionJson before the filter is built.
            if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionjson.contains("assgrp")) {
                conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setAssgrpConditionJson", new Object[]{conditionjson});
            }
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            if (conditionFilters != null) {
                // For sim_vatinvoice, a condition on taxrate is post-processed by
                // RuleSettingUtils.dealRate after it is built.
                if (entryName.equals("sim_vatinvoice") && conditionjson.contains("taxrate")) {
                    conditionFilters = RuleSettingUtils.dealRate(conditionFilters);
                }
                logger.info("0 规则配置条件" + JsonUtil.toJson(conditionFilters.toString()));
            }
        }
        return conditionFilters;
    }

    /**
     * Uses two lookups: the draft row with this serialno supplies a ruleid, then that rule is read
     * from ruleEntry with the fields from getSelectFields. The result is null when ruleEntry is
     * null or either row is missing.
     */
    public DynamicObject queryRuleBySerialNo(String ruleEntry, String draftEntry, String serialno) {
        DynamicObject rule = null;
        if (ruleEntry != null) {
            DynamicObject ruleId = QueryServiceHelper.queryOne(draftEntry, "ruleid", new QFilter[]{new QFilter("serialno", "=", serialno)});
            if (ruleId != null) {
                rule = QueryServiceHelper.queryOne(ruleEntry, getSelectFields(ruleEntry), new QFilter[]{new QFilter("id", "=", ruleId.getLong("ruleid"))});
                if (rule != null) {
                    return rule;
                }
            }
        }
        return rule;
    }

    /**
     * Income rules also return jzjt, and prepay rules return only perpreproduct.number aliased
     * prepaytype; any other entity returns just the tax rate name aliased taxrate.
     */
    public String getSelectFields(String ruleEntry) {
        if ("tcvat_rule_income".equals(ruleEntry)) {
            return "taxrate.name as taxrate, jzjt";
        }
        if ("tcvat_rule_perpre".equals(ruleEntry)) {
            return "perpreproduct.number as prepaytype";
        }
        return "taxrate.name as taxrate";
    }

    /**
     * Only sim_vatinvoice is queried; any other entry returns an empty collection. It finds
     * records with issuetype 1 whose line goods code is null, a space or empty, and whose
     * filterIdName value is not in detailIds.
     */
    public DynamicObjectCollection queryNoDetailIds(String entryName, boolean differenceInvoice, boolean isQtfpqsAndXxsr, boolean isQtfpseAndXxse, String taxRate, List<Long> detailIds, List<QFilter> filterList, String filterIdName) {
        DynamicObjectCollection noDetails = new DynamicObjectCollection();
        if (entryName.equals("sim_vatinvoice")) {
            // The copy keeps the caller's filterList unchanged.
            List<QFilter> noDetailFilters = new ArrayList<>(filterList);
            noDetailFilters.add(new QFilter("issuetype", "=", "1"));
            noDetailFilters.add(QFilter.isNull("items" + "." + "goodscode").or("items" + "." + "goodscode", "=", " ").or("items" + "." + "goodscode", "=", ""));
            noDetailFilters.add(new QFilter(filterIdName, "not in", detailIds));
            // Unlike addRuleFilter, a blank rate adds no rate filter here; a given rate is parsed
            // the same way, e.g. "9%" gives 0.09.
            if (StringUtils.isNotBlank(taxRate) && (isQtfpqsAndXxsr || isQtfpseAndXxse)) {
                taxRate = NewRuleSettingUtils.trimTaxRate(taxRate);
                BigDecimal bigDecimal = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
                bigDecimal = bigDecimal.setScale(Math.max(2, bigDecimal.scale()));
                InvoiceTaskUtils.setRateFilter(noDetailFilters, "items" + "." + "taxrate", bigDecimal, differenceInvoice, entryName);
            }
            noDetails = QueryServiceHelper.query(entryName, filterIdName, noDetailFilters.toArray(new QFilter[0]));
        }
        return noDetails;
    }

    public DynamicObjectCollection queryCustomSourceById(Long id) {
        // Returns one row per entry line of this data source that has drilldown set, ordered by
        // entry seq, with header fields repeated on each row. A source with no such lines gives an
        // empty collection.
        DynamicObjectCollection dataSource = QueryServiceHelper.query("tctb_custom_datasource", "name,entityname,subname,ischild,entryentity.fieldsubname as fieldsubname,entryentity.id as entryid,entryentity.fieldname as fieldname,entryentity.bizsubname as bizsubname,entryentity.drilldown as drilldown", new QFilter[]{new QFilter("id", "=", id), new QFilter("entryentity.drilldown", "=", Boolean.TRUE)}, "entryentity.seq");
        return dataSource;
    }

    /**
     * 根据纳税人类型变更记录判断纳税人类型是否发生过变更
     */
    public static boolean loadTaxPayerTypeChangeRecord(String orgId, String ruleType) {
        // Public rules are treated as though the type has changed.
        if ("public".equals(ruleType)) {
            return true;
        }
        //查询主流程数据
        DynamicObject taxMain = PeriodService.loadTaxMain(orgId);
        if (null == taxMain) {
            return false;
        }
        String selectFields = "taxpayertype";
        QFilter taxTypeFilter = new QFilter("taxtype", "=", "zzs");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter mainIdFilter = new QFilter("maintableid", "in", taxMain.getString("id"));
        QFilter[] qFilters = {mainIdFilter,taxTypeFilter,enableFilter};
        // Counts only enabled zzs change records that belong to this organisation's main record.
        DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_change_record",selectFields,qFilters);
        if(CollectionUtils.isEmpty(list)){
            return false;
        }
        // True only for two or more distinct types: records ybnsr, ybnsr, xgmnsr give two distinct
        // values and return true, while one repeated value returns false.
        List<String> taxPayerType = list.stream().map(obj -> obj.getString("taxpayertype")).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        return taxPayerType.size()>1;
    }

    /**
     * Public rules or an existing type change give true. Otherwise only the first row of list
     * decides: ybnsr gives true, while xgmnsr, any other value or an empty list gives false.
     */
    public boolean isybnsr(DynamicObjectCollection list, String ruletype, boolean existTypeChange) {
        if ("public".equals(ruletype) || existTypeChange) {
            return true;
        }
        if (EmptyCheckUtils.isNotEmpty(list)) {
            DynamicObject dy = list.get(0);
            if ("ybnsr".equals(dy.getString("taxpayertype"))) {
                return true;
            }
            if ("xgmnsr".equals(dy.getString("taxpayertype"))) {
                return false;
            }
        }
        return false;
    }

    public List<DynamicObject> calRuleEntryentityEntity(TcvatEngineModel model, String detailEntity, DynamicObject rule, DynamicObjectCollection entryentity, String suffix) throws Exception {
        // The start date must have at least seven characters; its first seven are passed as the
        // period, e.g. the year-month part of a yyyy-MM-dd string.
        NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new HashMap(), new HashMap(), rule, model, entryentity, "", detailEntity, "", suffix, "", model.getStartDate().substring(0, 7));
        // The call blocks in getFutureList until every submitted future completes.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        return getFutureList(futures);
    }

    /**
     * Waits on each future in order and concatenates the results, so each result must be a
     * Collection. A task failure surfaces as ExecutionException.
     */
    public List<DynamicObject> getFutureList(List<Future<Object>> futures) throws Exception {
        List<DynamicObject> list = new ArrayList();
        for (Future<Object> future : futures) {
            list.addAll((Collection) future.get());
        }
        return list;
    }

    /**
     * Takes the taxpayertype of the first category entry of the first zzs main record for orgId.
     * Returns null when there is no record or it has no category entries.
     */
    public String getTaxPayerTypeBYOrgId(Long orgId) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            return list.get(0).getString("taxpayertype");
        }
        return null;
    }

    /**
     * Starts from the header id. If amountName lives on an entry type, the result becomes that
     * entry's name plus ".id", e.g. an amount on entryentity gives entryentity.id.
     */
    public String getBillListIdName(String amountName, String entryName) {
        String filterIdName = "id";
        if (StringUtils.isNotBlank(amountName)) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entryName);
            IDataEntityProperty amountProp = dataEntityType.findProperty(amountName);
            IDataEntityType parent = amountProp.getParent();
            if (parent instanceof EntryType) {
                filterIdName = parent.getName() + "." + "id";
            }
        }
        //差旅报销单的分录字段需加上行程分录前缀
        if ("er_tripreimbursebill".equals(entryName)) {
            // The prefix is added only when the path already points at entryentity, giving
            // tripentry.entryentity.id; a header id stays id.
            if (filterIdName.startsWith("entryentity" + ".")) {
                filterIdName = "tripentry" + "." + filterIdName;
            }
        }
        return filterIdName;
    }
}
