/*
 * Deletes stored VAT draft data for one organization and declaration period, one routine per data
 * category (income, difference deduction, roll-out, input deduction, tax reduction, waiting
 * deduction, additional deduction, prepayment, current pay and draft cell edits). Every routine
 * reads what it needs from the passed TcvatEngineModel: the numeric org id string, the start and
 * end date strings, the custom map, and the entity names held in its DraftMetaDataDTO. The YBNSR
 * and XGMNSR routines mostly find summary rows by org, a year-month tax period range and a
 * deadline, then delete those rows by id and their detail rows by serial number. The YBHZ routines
 * match exact start and end dates plus taxpayer type and delete by filter. The static getDeadLine
 * resolves the deadline value shared by the period-based routines.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * Each constant implements the deletion routines for one draft type; callers pick a constant and
 * call whichever routines they need with the same model, and no routine depends on another having
 * run first.
 */
public enum DraftEngineEnum {

    /**
     * 增值税一般纳税人
     */
    YBNSR("ybnsr") {
        // Finds the income summary rows for the org whose taxperiod lies between the year-month
        // prefixes of the start and end dates and whose deadline matches getDeadLine, deletes them
        // by id, and then deletes the accounting detail, invoice detail and output-deduction
        // summary rows tied to their serial numbers.
        @Override
        public void deleteIncome(TcvatEngineModel model) {

            // The org id must be a numeric string, because Long.parseLong below throws
            // NumberFormatException otherwise; the taxperiod bounds use substring(0, 7), so a date
            // string shorter than seven characters throws StringIndexOutOfBoundsException.
            String orgId = model.getOrgId();
            DraftMetaDataInfo income = model.getDraftMetaDataDTO().getIncome();

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            // generate query filter for taxperiod (range query)
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            // The deadline is resolved again on each call through getDeadLine, so every routine of
            // this constant filters on the same value as long as the model's custom map does not
            // change between calls.
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // Only id and serialno are fetched: the id drives the summary delete and the serial
            // number links the summary to its detail tables.
            DynamicObjectCollection incomeCollect = QueryServiceHelper.query(income.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter});
            // Returning early on no match means no delete runs with an empty IN list, and the
            // detail tables are left as they are.
            if(incomeCollect.size() == 0) {
                return;
            }
            // Ids are kept as strings and passed as an Object array to the delete that takes the
            // entity type loaded from EntityMetadataCache.
            List<String> idList = incomeCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(income.getAccountMetaDataName()), idList.toArray());
            // The serial numbers come from the collection already held in memory, so the summary
            // rows being deleted one line earlier does not stop them from being read here.
            List<String> serialnoList = incomeCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            // Two filters are needed because the detail tables point at the summary through
            // taxaccountserialno, while the output-deduction summary carries the same number in
            // its own serialno field.
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            QFilter serialnoFilter = new QFilter("serialno", QCP.in, serialnoList);
            // The detail entity names are looked up in the DTO's detail map by key; if a key is
            // missing, Map.get returns null and that null is passed straight to the delete.
            DeleteServiceHelper.delete(income.getDetailMetaDataNameMap().get("tcvat_accdetail_income"), new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete(income.getDetailMetaDataNameMap().get("tcvat_income_invoice"), new QFilter[]{taxaccountserialnoFilter});
            // delete tax deduction summary table
            DeleteServiceHelper.delete(income.getDetailMetaDataNameMap().get("tcvat_taxdeduce_sum"), new QFilter[]{serialnoFilter});

        }

        // Same pattern as deleteIncome for difference-deduction drafts: match summaries by org,
        // year-month period range and deadline, delete them by id, then delete the
        // tcvat_accdetail_diff rows that reference their serial numbers.
        @Override
        public void deleteDiff(TcvatEngineModel model) {
            String orgId = model.getOrgId();

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            // generate query filter for taxperiod (range query)
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // The DTO is read through getDiff() again on each use rather than kept in a local
            // variable, so all three uses rely on the model returning the same metadata every
            // time.
            DynamicObjectCollection diffCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            if(diffCollect.size() == 0) {
                return;
            }
            List<String> idList = diffCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = diffCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"), new QFilter[]{taxaccountserialnoFilter});
        }

        // Roll-out drafts follow the same query-then-delete pattern, but the taxperiod bounds come
        // from PeriodService.getTaxPeriod applied to the start and end dates instead of a
        // seven-character substring.
        @Override
        public void deleteRollOut(TcvatEngineModel model) {
            DraftMetaDataInfo rolloutMetaData = model.getDraftMetaDataDTO().getRollOut();

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            // generate query filter for taxperiod (range query)
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, PeriodService.getTaxPeriod(model.getStartDate()))
                    .and(new QFilter("taxperiod", QCP.less_equals, PeriodService.getTaxPeriod(model.getEndDate())));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // Rows must match the org, the tax period range and the resolved deadline all at once,
            // because the three filters are passed together and combined.
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(rolloutMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(rolloutMetaData.getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(rolloutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), new QFilter[]{taxaccountserialnoFilter});
        }

        // Deletes the draft data for this category: summary rows matched by org, year-month range
        // and deadline, then the detail rows under the DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL
        // key.
        @Override
        public void deleteJzjtJxse(TcvatEngineModel model) {
            DraftMetaDataInfo draftMetaDataInfo = model.getDraftMetaDataDTO().getJzjtjxse();

            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));

            // 范围过滤日期
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            // Uses the same deadline rule as the other YBNSR routines, so a model whose custom map
            // carries deadLine only removes rows stored with that deadline.
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(draftMetaDataInfo.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter});
            if(draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());

            // 删除汇总表
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(draftMetaDataInfo.getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            // Unlike the other YBNSR detail deletes, the detail delete for this category also
            // applies the org filter, so it removes only detail rows whose serial number matches
            // and whose org equals the model's org.
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            // 删除明细表
            DeleteServiceHelper.delete(draftMetaDataInfo.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL), new QFilter[]{orgFilter, taxaccountserialnoFilter});
        }

        // Deletes input-deduction summaries found by org, year-month range and deadline, then
        // clears four detail tables (deduction detail, deduction bill detail, custom deduction
        // detail, input authentication detail), all linked through taxaccountserialno.
        @Override
        public void deleteDeduction(TcvatEngineModel model) {
            DraftMetaDataInfo deductionMetaData = model.getDraftMetaDataDTO().getDeduction();

            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(deductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter});
            if(draftCollect.size() == 0) {
                return;
            }
            // The ids feed the summary delete right after; the serial list built next is shared by
            // all four detail deletes.
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            // The four detail deletes are independent of one another, so their order does not
            // matter; each one receives the same taxaccountserialno filter.
            DeleteServiceHelper.delete(deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL), new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete(deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete(deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL), new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete(deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL), new QFilter[]{taxaccountserialnoFilter});

        }

        // Tax-reduction summaries are matched on taxpayer type as well as org, period range and
        // deadline; details are deleted by taxaccountserialno and the reduction summary table by
        // serialno.
        @Override
        public void deleteTaxReduce(TcvatEngineModel model) {
            DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
            // taxPayerType must be present in the custom map: a null value makes the replace call
            // below throw NullPointerException.
            String taxPayerType = (String)model.getCustom().get("taxPayerType");

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            // generate query filter for taxperiod (range query)
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // The IN list accepts the type both with and without the "zzs" substring; for example
            // "zzsybnsr" gives ["zzsybnsr", "ybnsr"], and a type without "zzs" gives two equal
            // entries.
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter, payerTypeFilter});
            if(draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), new QFilter[]{taxaccountserialnoFilter});
            // The reduction summary table is keyed by its own serialno field, so it gets a
            // separate filter built from the same serial list.
            QFilter serialnoFilter = new QFilter("serialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_sum"), new QFilter[]{serialnoFilter});
        }

        // Waiting-deduction summaries found by org, year-month range and deadline are deleted by
        // id, followed by the tcvat_wait_deduction_det rows carrying their serial numbers.
        @Override
        public void deleteWait(TcvatEngineModel model) {
            DraftMetaDataInfo waitDeductionMetaData = model.getDraftMetaDataDTO().getWaitDeduction();
            String orgId = model.getOrgId();

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            // generate query filter for taxperiod (range query)
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // The query reads the summary entity named in the DTO's wait-deduction metadata; the
            // detail entity name comes from the same metadata's detail map.
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(waitDeductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(waitDeductionMetaData.getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(waitDeductionMetaData.getDetailMetaDataNameMap().get("tcvat_wait_deduction_det"), new QFilter[]{taxaccountserialnoFilter});

        }

        // Additional-deduction drafts have no detail table here, so no lookup is done first: a
        // single filter-based delete removes every matching summary row directly.
        @Override
        public void deleteAddDeduction(TcvatEngineModel model) {
            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            // generate query filter for taxperiod (range query)
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // Org, year-month tax period range and deadline all have to match for a row to be
            // deleted; with no match the delete simply removes nothing.
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName(), new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
        }

        // Prepayment summaries matched by org, year-month range and deadline are deleted by id,
        // followed by the tcvat_accdetail_perpre detail rows that reference their serial numbers.
        @Override
        public void deletePerpre(TcvatEngineModel model) {
            String orgId = model.getOrgId();

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            // generate query filter for taxperiod (range query)
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, getDeadLine(model));
            // getPerpre() is called again for the query, the summary delete and the detail map, so
            // the model must return the same metadata on each call.
            DynamicObjectCollection perpreCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getPerpre().getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            if(perpreCollect.size() == 0) {
                return;
            }
            List<String> idList = perpreCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getPerpre().getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = perpreCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre"), new QFilter[]{taxaccountserialnoFilter});
        }

        // General-taxpayer drafts keep no current-pay data to remove, so this routine
        // intentionally leaves everything untouched.
        @Override
        public void deleteCurrentPay(TcvatEngineModel model) {
            // do nothing
        }


        // Finds the draft whose stored period covers the model's whole date range and deletes the
        // cell edit records tied to its bill number; if no such draft exists, nothing is deleted.
        public void deleteDraftCellEditRecord(TcvatEngineModel model) {
            QFilter filterList;
            // The draft purpose is read from the DTO; only "sjjt" switches the filter to the
            // skssqq and skssqz date fields, and every other value, including null, uses startdate
            // and enddate.
            if("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
                // sjjt 草稿按 skssqq/skssqz 过滤
                filterList = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()))
                        .and(new QFilter("skssqq", QCP.less_equals, DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("skssqz", QCP.large_equals, DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", QCP.in, model.getDraftMetaDataDTO().getTemplateType()));
            } else {
                // A stored draft matches when its start is on or before the model start and its
                // end is on or after the model end; for example, a draft spanning months 1 to 3
                // matches a model range that covers only month 2.
                filterList = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()))
                        .and(new QFilter("startdate", QCP.less_equals, DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("enddate", QCP.large_equals, DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", QCP.in, model.getDraftMetaDataDTO().getTemplateType()));
            }
            // The entity to query comes from TemplateEnum, looked up by the DTO's template type;
            // only billno is read because edit records are keyed by draft number.
            DynamicObject object = QueryServiceHelper.queryOne(TemplateEnum.getEnumByDraftType(model.getDraftMetaDataDTO().getTemplateType()).getDraftQueryPage(), "billno", new QFilter[]{filterList});
            // No covering draft means there are no edit records to remove.
            if(null == object) {
                return;
            }
            // Edit records point at their draft through draftnumber, which holds the draft's
            // billno.
            QFilter qFilter = new QFilter("draftnumber", QCP.equals, object.getString("billno"));
            // 删除草稿单元格修改记录
            DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter});
        }
    },


    XGMNSR("xgmnsr") {
        // Small-taxpayer income deletion: match summaries by org, year-month range and deadline,
        // then delete the summary by id and the income detail, invoice detail and output-deduction
        // summary rows by serial number, using fixed entity names.
        @Override
        public void deleteIncome(TcvatEngineModel model) {
            DraftMetaDataInfo income = model.getDraftMetaDataDTO().getIncome();

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            // generate query filter for taxperiod (range query)
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            // A deadLine entry in the custom map is used as it is, even when it is blank, whereas
            // getDeadLine would fall back to the lowercase deadline key for a blank value;
            // getDeadLine still runs on every call because Java evaluates the default argument
            // first.
            Object deadLine = model.getCustom().getOrDefault("deadLine", getDeadLine(model));
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
            DynamicObjectCollection incomeCollect = QueryServiceHelper.query(income.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter});
            if(incomeCollect.size() == 0) {
                return;
            }
            // Both serial filters are built before the summary delete; since they are made from
            // the in-memory collection, the order does not change which rows they match.
            List<String> idList = incomeCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            List<String> serialnoList = incomeCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            QFilter serialnoFilter = new QFilter("serialno", QCP.in, serialnoList);
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(income.getAccountMetaDataName()), idList.toArray());
            // These detail deletes name their entities directly instead of reading the DTO's
            // detail map, so a different mapping in the DTO has no effect here.
            DeleteServiceHelper.delete("tcvat_accdetail_income", new QFilter[]{taxaccountserialnoFilter});
            // 删除发票明细
            DeleteServiceHelper.delete("tcvat_income_invoice", new QFilter[]{taxaccountserialnoFilter});
            // 删除销项抵减汇总
            DeleteServiceHelper.delete("tcvat_taxdeduce_sum", new QFilter[]{serialnoFilter});

        }

        // Difference-deduction summaries found by org, year-month range and deadline are deleted
        // by id, then the tcvat_accdetail_diff rows carrying their serial numbers.
        @Override
        public void deleteDiff(TcvatEngineModel model) {
            String orgId = model.getOrgId();
            // The cast requires the resolved deadline to be a String; any other type stored under
            // deadLine, or returned by getDeadLine, throws ClassCastException.
            String deadLine = (String)model.getCustom().getOrDefault("deadLine", getDeadLine(model));

            // generate query filter for taxperiod (range query)
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
            DynamicObjectCollection diffCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});
            if(diffCollect.size() == 0) {
                return;
            }
            List<String> idList = diffCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = diffCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"), new QFilter[]{taxaccountserialnoFilter});
        }

        // Same as the YBNSR tax-reduction routine, except that the deadline comes from the custom
        // map first; the taxpayer type filter again allows the value with and without "zzs".
        @Override
        public void deleteTaxReduce(TcvatEngineModel model) {
            DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
            String taxPayerType = (String)model.getCustom().get("taxPayerType");

            // generate query filter for org
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            // generate query filter for taxperiod (range query)
            QFilter periodFilter = new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7))
                    .and(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));

            Object deadLine = model.getCustom().getOrDefault("deadLine", getDeadLine(model));
            QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
            // taxPayerType must not be null, because the replace call dereferences it.
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{orgFilter, periodFilter, deadLineFilter, payerTypeFilter});
            if(draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", QCP.in, serialnoList);
            QFilter serialnoFilter = new QFilter("serialno", QCP.in, serialnoList);
            // delete summary table
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName()), idList.toArray());
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_sum"), new QFilter[]{serialnoFilter});
        }

        // Small-taxpayer drafts keep no roll-out, input deduction, waiting deduction, additional
        // deduction or prepayment data, so these overrides leave everything untouched.
        @Override
        public void deleteRollOut(TcvatEngineModel model) {
            // do nothing
        }

        @Override
        public void deleteDeduction(TcvatEngineModel model) {
            // do nothing
        }

        @Override
        public void deleteWait(TcvatEngineModel model) {
            // do nothing
        }

        @Override
        public void deleteAddDeduction(TcvatEngineModel model) {
            // do nothing
        }

        @Override
        public void deletePerpre(TcvatEngineModel model) {
            // do nothing
        }

        // Deletes the current-pay report for the org and date range through
        // TemplateUtils.deleteReport, picking the report type from the draft purpose.
        @Override
        public void deleteCurrentPay(TcvatEngineModel model) {
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // The purpose is read from the custom map under "draftpurpose", not from the DTO as
            // deleteDraftCellEditRecord does, so both have to be set for the two routines to
            // agree.
            String draftpurpose = (String)model.getCustom().get("draftpurpose");
            // 不同填报类型，当前数主表不同
            if("nssb".equals(draftpurpose)) {
                // A "nssb" purpose deletes the "zzsaccount" report for the parsed start and end
                // dates.
                TemplateUtils.deleteReport(Long.valueOf(Long.parseLong(model.getOrgId())), "zzsaccount", startDate, endDate, null);
            } else if("sjjt".equals(draftpurpose)) {
                // A "sjjt" purpose deletes the "zzsaccount_sjjt" report; any other purpose, or a
                // null one, deletes nothing.
                TemplateUtils.deleteReport(Long.valueOf(Long.parseLong(model.getOrgId())), "zzsaccount_sjjt", startDate, endDate, null);
            }
        }

        // Uses the same logic as the YBNSR version: find the draft whose stored period covers the
        // model range (sjjt drafts use skssqq/skssqz), then delete the edit records tied to its
        // billno.
        @Override
        public void deleteDraftCellEditRecord(TcvatEngineModel model) {
            QFilter filterList;
            if("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
                // sjjt 草稿按 skssqq/skssqz 过滤
                filterList = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()))
                        .and(new QFilter("skssqq", QCP.less_equals, DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("skssqz", QCP.large_equals, DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", QCP.in, model.getDraftMetaDataDTO().getTemplateType()));
            } else {
                filterList = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()))
                        .and(new QFilter("startdate", QCP.less_equals, DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("enddate", QCP.large_equals, DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", QCP.in, model.getDraftMetaDataDTO().getTemplateType()));
            }
            // The query page comes from TemplateEnum by template type; a null result ends the
            // routine with nothing deleted.
            DynamicObject object = QueryServiceHelper.queryOne(TemplateEnum.getEnumByDraftType(model.getDraftMetaDataDTO().getTemplateType()).getDraftQueryPage(), "billno", new QFilter[]{filterList});
            if(null == object) {
                return;
            }
            QFilter qFilter = new QFilter("draftnumber", QCP.equals, object.getString("billno"));
            // 删除草稿单元格修改记录
            DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter});
        }
    },

    YBHZ("ybhz") {
        // Summary-filing income deletion matches rows on exact start and end dates and taxpayer
        // type instead of a tax period range and deadline, and deletes summaries by filter rather
        // than by id.
        @Override
        public void deleteIncome(TcvatEngineModel model) {
            DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();

            DraftMetaDataInfo income = draftMetaDataDTO.getIncome();
            String incomeSummary = income.getAccountMetaDataName();
            Map<String, String> incomeSummaryDetailMap = income.getDetailMetaDataNameMap();
            // taxPayerType is required: a null value makes the replace call below throw
            // NullPointerException.
            String taxPayerType =  (String)model.getCustom().get("taxPayerType");
            String orgId = model.getOrgId();
            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            // Both dates are parsed from the model's strings and compared with equals, so only
            // drafts stored with exactly this start and end are removed.
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // 按起止日期删除草稿
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));


            // Allows the stored taxpayer type with and without the "zzs" substring, as the other
            // routines do.
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(incomeSummary,
                    "serialno", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // The serial numbers are read before the summary delete because that delete removes
            // the rows they come from; there is no early return, so the detail deletes still run
            // when the list is empty, and the output-deduction summary is matched by org, dates
            // and payer type instead of by serial number.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();

            // 删除汇总表
            DeleteServiceHelper.delete(incomeSummary, new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});

            // 删除核算明细
            DeleteServiceHelper.delete(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});

            // 删除销项明细
            DeleteServiceHelper.delete(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});

            // 删除销项抵减汇总
            DeleteServiceHelper.delete(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM), new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});

        }

        // Difference-deduction summaries for the exact dates and taxpayer type are deleted by
        // filter, and the YBHZ_DIFF_DETAIL rows are matched by serial numbers collected just
        // before.
        @Override
        public void deleteDiff(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo diff = dto.getDiff();

            String entity = diff.getAccountMetaDataName();
            Map<String, String> detailMap = diff.getDetailMetaDataNameMap();
            String orgId = model.getOrgId();
            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // 按起止日期删除草稿
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(entity,
                    "serialno", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // This list has to be collected before the summary delete, since the detail delete
            // depends on it.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();

            // 删除草稿
            DeleteServiceHelper.delete(entity, new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // 删除草稿明细
            DeleteServiceHelper.delete(detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});
        }

        // Roll-out summaries for the exact start and end dates and the taxpayer type are removed,
        // followed by the YBHZ_ACCOUNTING_DETAIL rows linked through their serial numbers.
        @Override
        public void deleteRollOut(TcvatEngineModel model) {

            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo rollOut = dto.getRollOut();

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");
            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));

            // Despite the variable names, these hold the model's end and start dates, parsed with
            // the same stringToDate call as the other routines.
            Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
            Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());

            // 按开始日期和结束日期过滤
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, lastMonthFirstDay).and(new QFilter("enddate", QCP.equals, lastMonthLastDay));
            // Same two-entry taxpayer type list as elsewhere; a null taxPayerType throws here.
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(rollOut.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // Collected before the summary delete so that the detail rows can still be found once
            // their summaries are gone.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();

            // 删除草稿
            DeleteServiceHelper.delete(rollOut.getAccountMetaDataName(), new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // 删除草稿明细
            DeleteServiceHelper.delete(rollOut.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_ACCOUNTING_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});

        }

        // Summary drafts do not use this category, so this routine does nothing.
        @Override
        public void deleteJzjtJxse(TcvatEngineModel model) {
            // do nothing
        }

        // Input-deduction summaries for the exact dates and taxpayer type are deleted, and then
        // two detail tables (YBHZ_DEDUCTION_DETAIL and YBHZ_DEDUCT_DETAIL) are cleared through the
        // collected serial numbers.
        @Override
        public void deleteDeduction(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo deduction = dto.getDeduction();

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // 按开始日期和结束日期过滤
            QFilter dateFilter = new QFilter("startdate", QCP.equals, startDate)
                    .and(new QFilter("enddate", QCP.equals, endDate));
            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(deduction.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter, dateFilter, payerTypeFilter});
            // One serial list feeds both detail deletes; it has to be built before the summary
            // delete removes its source rows.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            // 删除草稿
            DeleteServiceHelper.delete(deduction.getAccountMetaDataName(), new QFilter[]{orgFilter, dateFilter, payerTypeFilter});
            // 删除草稿明细
            DeleteServiceHelper.delete(deduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCTION_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});
            // 删除草稿明细
            DeleteServiceHelper.delete(deduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});

        }

        // Tax-reduction summaries for the exact dates and taxpayer type are removed, then their
        // detail rows by serial number, then the reduction summary table by the same org, date and
        // payer type filters.
        @Override
        public void deleteTaxReduce(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo taxReduction = dto.getTaxReduction();

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");

            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));

            Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
            Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());

            // 按开始日期和结束日期过滤
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, lastMonthFirstDay).and(new QFilter("enddate", QCP.equals, lastMonthLastDay));

            // The null check on taxPayerType is implicit: replace throws if the custom map lacks
            // it.
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(taxReduction.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // Read before the summary delete; the reduction summary table that follows does not
            // use this list.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();

            // 删除草稿
            DeleteServiceHelper.delete(taxReduction.getAccountMetaDataName(), new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // 删除草稿明细
            DeleteServiceHelper.delete(taxReduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});

            // 删除汇总表
            DeleteServiceHelper.delete(taxReduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCETION_SUM), new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});

        }

        // Waiting-deduction summaries for the exact start and end dates and taxpayer type are
        // removed, followed by the YBHZ_HZ_WAIT_DEDUCT_DET rows linked through their serial
        // numbers.
        @Override
        public void deleteWait(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo waitDeduction = dto.getWaitDeduction();

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");

            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));

            Date endDate = DateUtils.stringToDate(model.getEndDate());
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // The list must be built before the summary delete on the next step, otherwise the
            // detail rows could no longer be matched.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            // 删除草稿
            DeleteServiceHelper.delete(waitDeduction.getAccountMetaDataName(), new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // 删除草稿明细
            DeleteServiceHelper.delete(waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});


        }

        // Additional-deduction drafts have no detail table here, so a single delete by org, exact
        // dates and taxpayer type is enough.
        @Override
        public void deleteAddDeduction(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo addDeduction = dto.getAddDeduction();

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");

            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));

            // 按开始日期和结束日期过滤
            QFilter taxPeriodFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(model.getStartDate()))
                    .and(new QFilter("enddate", QCP.equals, DateUtils.stringToDate(model.getEndDate())));
            // Despite the name taxPeriodFilter, it matches exact startdate and enddate values, not
            // a tax period range.
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));

            // 删除草稿
            DeleteServiceHelper.delete(addDeduction.getAccountMetaDataName(), new QFilter[]{orgFilter, taxPeriodFilter, payerTypeFilter});
        }

        // Prepayment summaries for the exact dates and taxpayer type are deleted, then the
        // YBHZ_PERPRE_DET rows that carry their serial numbers.
        @Override
        public void deletePerpre(TcvatEngineModel model) {
            DraftMetaDataInfo perpre = model.getDraftMetaDataDTO().getPerpre();

            String entity = perpre.getAccountMetaDataName();
            Map<String, String> detailMap = perpre.getDetailMetaDataNameMap();
            String orgId = model.getOrgId();
            // 组织过滤条件
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // 按起止日期删除草稿
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));

            String taxPayerType =  (String)model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", QCP.in, Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // 查询草稿中的流水号
            DynamicObjectCollection serialnos = QueryServiceHelper.query(entity,
                    "serialno", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // Collected ahead of the summary delete for the same reason as in the other YBHZ
            // routines.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();

            // 删除草稿
            DeleteServiceHelper.delete(entity, new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter});
            // 删除草稿明细
            DeleteServiceHelper.delete(detailMap.get(DraftConstant.YBHZ_PERPRE_DET), new QFilter[]{new QFilter("taxaccountserialno", QCP.in, serialnoList)});
        }

        // Summary drafts have no current-pay data to remove, so this routine does nothing.
        @Override
        public void deleteCurrentPay(TcvatEngineModel model) {
            // do nothing
        }

        // Looks in tcvat_query_ybnsr for a draft of template type draft_zzsybnsr_ybhz whose period
        // covers the model range, and deletes that draft's cell edit records; the draft purpose
        // and the DTO's template type are not consulted.
        public void deleteDraftCellEditRecord(TcvatEngineModel model) {
            QFilter filterList;

            // Covering match: the stored start must be on or before the model start and the stored
            // end on or after the model end.
            filterList = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()))
                    .and(new QFilter("startdate", QCP.less_equals, DateUtils.stringToDate(model.getStartDate())))
                    .and(new QFilter("enddate", QCP.large_equals, DateUtils.stringToDate(model.getEndDate())))
                    .and(new QFilter("templatetype", QCP.in, Collections.singletonList("draft_zzsybnsr_ybhz")));


            // Only billno is needed, because edit records are keyed by draft number; a null result
            // means nothing is deleted.
            DynamicObject object = QueryServiceHelper.queryOne("tcvat_query_ybnsr", "billno", new QFilter[]{filterList});
            if(null == object) {
                return;
            }
            QFilter qFilter = new QFilter("draftnumber", QCP.equals, object.getString("billno"));
            // 删除草稿单元格修改记录
            DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter});
        }
    };

    /** 草稿类型
     *  ybnsr-增值税一般纳税人 ybhz-汇总申报 xgmnsr-小规纳税人
     */
    private String drafttype;

    /**
     * Stores the draft type code given by each constant; it is set once at construction and never
     * changed.
     */
    DraftEngineEnum(String drafttype) {
        this.drafttype = drafttype;
    }

    /**
     * 删除收入行
     */
    public abstract void deleteIncome(TcvatEngineModel model);

    /**
     * 删除差额扣除行
     */
    public abstract void deleteDiff(TcvatEngineModel model);

    /**
     * 删除销项转出行
     */
    public abstract void deleteRollOut(TcvatEngineModel model);

    /**
     * 删除进项抵扣行
     */
    public abstract void deleteDeduction(TcvatEngineModel model);

    /**
     * 删除进项行
     */
     public void  deleteJzjtJxse(TcvatEngineModel model) {
         // do nothing
     }

    /**
     * 删除减免税行
     */
    public abstract void deleteTaxReduce(TcvatEngineModel model);

    /**
     * 删除待抵扣行
     */
    public abstract void deleteWait(TcvatEngineModel model);

    /**
     * 删除附加抵减行
     */
    public abstract void deleteAddDeduction(TcvatEngineModel model);

    /**
     * 删除预繳行
     */
    public abstract void deletePerpre(TcvatEngineModel model);

    /**
     * 删除当前数据
     */
    public abstract void deleteCurrentPay(TcvatEngineModel model);


    /**
     * 删除草稿界面单元格修改记录
     */
    public abstract void deleteDraftCellEditRecord (TcvatEngineModel model);

    /**
     * 获取申报期限：优先取 deadLine，其次按 deadline 转换，最后按草稿用途、组织和起止日期计算
     */
    public static Object getDeadLine(TcvatEngineModel model){
        // A non-blank deadLine value in the custom map wins outright; the lowercase deadline key
        // and the computed value are only used as fallbacks.
        Object deadLine = model.getCustom().get("deadLine");
        if (StringUtils.isBlank(deadLine))
        {
            // Runs when deadLine is missing or blank; TaxDeclareHelper converts the string stored
            // under the lowercase key, and a blank deadLine is replaced even if that conversion
            // returns null.
            deadLine = TaxDeclareHelper.convert2DeadLine((String) model.getCustom().get("deadline"));
        }
        // As a last resort the deadline is computed from the DTO's draft purpose, the org id and
        // the start and end dates parsed with stringToDate2.
        if (deadLine == null) {
            // 未取到期限时按组织和期间计算
            deadLine = TaxDeclareHelper.getDeadLine(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                    DateUtils.stringToDate2(model.getStartDate()),
                    DateUtils.stringToDate2(model.getEndDate()));
        }
        // The result is returned as an Object and used directly as the value of the deadline
        // equality filters; XGMNSR.deleteDiff casts it to String.
        return deadLine;
    }

}
