/*
 * Exercises the VAT draft workflow: opening the draft page for a period, moving from policy
 * confirmation to the draft, recalculating rule amounts, the policy rules tab, one-key generation
 * handlers per taxpayer type, tax period helpers, the draft calculation task and the land price
 * batch task. setUp clears DataStore and the form host, sets the request org to 100 and registers
 * three orgs, 100 and 102 as general taxpayers and 101 as small-scale, plus a summary group headed
 * by org 102. The helper deductRuleOnApBills seeds a deduction rule over AP bills whose October
 * totals, 1500 amount and 195 tax, two tests expect in the deduction summary row found by
 * deductRow.
 */
package kd.taxc.tcvat.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;
import kd.taxc.tcvat.business.service.onekeygenerate.handler.XgmnsrHandler;
import kd.taxc.tcvat.business.service.onekeygenerate.handler.YbhzHandler;
import kd.taxc.tcvat.business.service.onekeygenerate.handler.YbnsrHandler;
import kd.taxc.tcvat.business.service.outputtax.fdckf.LandPriceDeductBatchCalcTask;

class DraftOneKeyTest {

    /**
     * Registers the org, a tax main record with one VAT category on monthly filing, and a VAT
     * change record effective from 2020 whose id is the org id plus 10.
     */
    static void org(long id, String name, String payerType) {
        DataStore.put("bos_org", Map.of("id", id, "name", name, "number", name));
        DataStore.put("tctb_tax_main", Map.of("id", id, "orgid", Map.of("id", id), "enable", "1", "status", "C", "istaxpayer", "1",
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("_entity", "bd_taxcategory", "id", 1L),
                        "taxpayertype", payerType, "deadline", "aysb", "enable", "1"))));
        DataStore.put("tctb_tax_change_record", Map.of("id", id + 10, "maintableid", id, "taxtype", "zzs", "enable", "1",
                "taxpayertype", payerType, "deadline", "aysb", "taxstartdate", "2020-01-01"));
    }

    /**
     * enddate keeps the first eight characters and appends 30: "2026-10-01" becomes "2026-10-30";
     * a period shorter than eight characters makes substring throw.
     */
    static void policy(String entity, long id, long org, String aptitude, String period) {
        DataStore.put(entity, Map.of("id", id, "orgid", org, "reportperiod", period, "taxplayeraptitude", aptitude,
                "draftpurpose", "nssb", "billstatus", "A", "deductionrate", "N", "bqsfsyjzzc", "0",
                "startdate", period, "enddate", period.substring(0, 8) + "30"));
    }

    @BeforeEach
    void setUp() {
        // Both stores are cleared so that events and records from an earlier test cannot satisfy
        // this test's assertions.
        DataStore.clear();
        FormHost.clear();
        // Org 100 becomes the context org for forms and tasks opened later.
        RequestContext.get().setOrgId(100L);
        org(100L, "Org A", "ybnsr");
        org(101L, "Org B", "xgmnsr");
        org(102L, "Org C", "ybnsr");
        // Group 700 makes org 102 the level 1 summary org with summaryorgtype 5, which reappears
        // as hzqylx in the one-key test.
        DataStore.put("tctb_org_group_latest", Map.of("id", 700L, "status", "2", "taxtype", "zzs", "effectdate", "2020-01-01",
                "summaryorgtype", "5", "summaryway", "2", "orgrow", List.of(Map.of("orgid", Map.of("_entity", "bos_org", "id", 102L),
                        "declaration", "2", "orgname", "Org C", "levelname", "1"))));
    }

    /**
     * The rule reads the amount through entryentity and the tax through entryentity1, both
     * positive; October bills give 1000 + 500 = 1500 and 130 + 65 = 195, while the November bill
     * is outside the month.
     */
    static void deductRuleOnApBills() {
        DataStore.put("tctb_custom_datasource", Map.of("id", 900L, "name", "ap_finapbill", "entryentity", List.of(
                Map.of("fieldname", "org", "fieldstate", "orgstate"), Map.of("fieldname", "bizdate", "fieldstate", "datastate"))));
        DataStore.put("tctb_datasource_field", Map.of("id", 910L, "fieldname", "amount"));
        DataStore.put("tctb_datasource_field", Map.of("id", 911L, "fieldname", "taxamount"));
        DataStore.put("tpo_tcvat_bizdef", Map.of("id", 81L, "number", "VAT_JXDK_BQDK_1", "name", "本期认证相符的增值税专用发票"));
        Map<String, Object> source = Map.of("_entity", "tctb_custom_datasource", "id", 900L);
        DataStore.put("tcvat_rule_deduct", Map.of("id", 800L, "number", "D001", "name", "AP bills", "org", Map.of("_entity", "bos_org", "id", 100L),
                "enable", "1", "taxpayertype", "ybnsr", "rulepurpose", "nssb", "deducttype", Map.of("_entity", "tpo_tcvat_bizdef", "id", 81L),
                "entryentity", List.of(Map.of("table", source, "amountfield", Map.of("_entity", "tctb_datasource_field", "id", 910L), "datadirection", "positive")),
                "entryentity1", List.of(Map.of("table1", source, "amountfield1", Map.of("_entity", "tctb_datasource_field", "id", 911L), "datadirection1", "positive"))));
        DataStore.put("ap_finapbill", Map.of("id", 950L, "org", 100L, "bizdate", "2026-10-12", "amount", new BigDecimal("1000"), "taxamount", new BigDecimal("130")));
        DataStore.put("ap_finapbill", Map.of("id", 951L, "org", 100L, "bizdate", "2026-10-20", "amount", new BigDecimal("500"), "taxamount", new BigDecimal("65")));
        DataStore.put("ap_finapbill", Map.of("id", 952L, "org", 100L, "bizdate", "2026-11-02", "amount", new BigDecimal("800"), "taxamount", new BigDecimal("104")));
    }

    /**
     * orElseThrow fails the test when no summary row was written for the rule.
     */
    static DynamicObject deductRow() {
        return DataStore.all("tcvat_deduction_summary").stream().filter(d -> "AP bills".equals(d.getString("description"))).findFirst().orElseThrow();
    }

    /**
     * Parameters go into a HashMap so the form gets a mutable map rather than the immutable one
     * Map.of returns.
     */
    static HostFormView openDraft(String start, String end) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_draft_page");
        parameter.setCustomParams(new HashMap<>(Map.of("orgid", "100", "skssqq", start, "skssqz", end, "draftpurpose", "nssb")));
        return FormHost.open(parameter);
    }

    @Test
    void draftWizardMovesToTheDraftStepAndRecalcWritesTheRuleAmounts() {
        DataStore.put("bastax_taxorg", Map.of("id", 1L, "org", Map.of("id", 100L), "status", "1"));
        policy("tcvat_policy_confirm", 500L, 100L, "zzsybnsr", "2026-10-01");
        deductRuleOnApBills();
        // An October to November span conflicts with monthly filing, so only the error event
        // "所选择的期间与缴纳期限不符" is expected and the returned view is ignored.
        openDraft("2026-10-01", "2026-11-30");
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("所选择的期间与缴纳期限不符")), FormHost.events().toString());
        HostFormView view = openDraft("2026-10-01", "2026-10-31");
        // A valid period first shows the policy confirmation form.
        assertEquals("tcvat_policy_confirm", view.lastShown().getFormId());
        view.clickItem("toolbarap", "next", null);
        assertEquals("tcvat_draft_edit", view.lastShown().getFormId());
        // Moving on stores the rule tags on the confirmation, including D001.
        assertTrue(DataStore.find("tcvat_policy_confirm", 500L).getString("ruledata_tag").contains("D001"));
        // Clearing here means the finished message below can only come from the recalc run.
        FormHost.clearEvents();
        view.clickItem("toolbarap", "recalc", null);
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("底稿计算任务 finished")), FormHost.events().toString());
        // Recalc sums only the October AP bills: 1500 amount and 195 tax.
        assertEquals(0, new BigDecimal("1500").compareTo(deductRow().getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("195").compareTo(deductRow().getBigDecimal("taxamount")));
    }

    @Test
    void policyRulesTabListsTheDeductRulesOfThePolicyOnlyWhenSelected() {
        deductRuleOnApBills();
        // The rule data the tab receives is the JSON of all shared and org rules for org 100,
        // general taxpayer, purpose nssb.
        String ruledata = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(
                kd.taxc.bdtaxr.common.util.RuleUtils.getSharingAndOrgRules(100L, kd.taxc.bdtaxr.common.constant.RuleTypeEnum.ALL, "ybnsr", "nssb"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_policy_rules");
        parameter.setCustomParams(new HashMap<>(Map.of("ruledata", ruledata, "taxpayertype", "ybnsr")));
        HostFormView view = FormHost.open(parameter);
        // The deduct entry stays empty until its tab is selected, after which it holds the single
        // AP bills rule.
        assertEquals(0, view.getModel().getEntryRowCount("deductentity"));
        ((Tab) view.getControl("tabap")).selectTab("inputdeductrulelab");
        assertEquals(1, view.getModel().getEntryRowCount("deductentity"));
        assertEquals("AP bills", view.getModel().getValue("deductrulename", 0));
        // The deduct type shows the name of business definition 81.
        assertEquals("本期认证相符的增值税专用发票", view.getModel().getValue("deducttype", 0));
    }

    @Test
    void oneKeyGenerationFindsEachTaxpayerTypesHandlerAndRunsItsEngines() {
        assertInstanceOf(YbnsrHandler.class, EngineHandlerFactory.createHandler("zzsybnsr"));
        assertInstanceOf(XgmnsrHandler.class, EngineHandlerFactory.createHandler("zzsxgmnsr"));
        assertInstanceOf(YbhzHandler.class, EngineHandlerFactory.createHandler("zzsybnsr_ybhz"));
        // An unknown taxpayer type is rejected with KDBizException instead of a default handler.
        assertThrows(KDBizException.class, () -> EngineHandlerFactory.createHandler("othertype"));

        EngineHandler handler = EngineHandlerFactory.createHandler("zzsybnsr");
        TcvatEngineModel model = TaxDeclareHelper.buildEngineModel("100", "2026-10-01", "2026-10-31", "zzsybnsr", null, "nssb");
        // Without any policy confirmation, validation fails with a message about the additional
        // deduction ratio (加计抵减比例).
        KDBizException missing = assertThrows(KDBizException.class, () -> handler.validate(model));
        assertTrue(missing.getMessage().contains("加计抵减比例"), missing.getMessage());

        // A September confirmation, the month before the model's period, is enough for validation
        // to pass.
        policy("tcvat_policy_confirm", 499L, 100L, "zzsybnsr", "2026-09-01");
        handler.validate(model);
        deductRuleOnApBills();
        handler.execute(model);
        assertEquals(0, new BigDecimal("195").compareTo(deductRow().getBigDecimal("taxamount")));
        // Execution is expected to leave a confirmation besides 499, and it carries deductionrate
        // "N", the same value the September one has.
        DynamicObject confirm = DataStore.all("tcvat_policy_confirm").stream()
                .filter(d -> d.getLong("id") != 499L).findFirst().orElseThrow();
        assertEquals("N", confirm.getString("deductionrate"));

        // Small-scale validation passes for org 101 without any confirmation, and execution
        // creates one with its aptitude.
        TcvatEngineModel xgm = TaxDeclareHelper.buildEngineModel("101", "2026-10-01", "2026-10-31", "zzsxgmnsr", null, "nssb");
        EngineHandlerFactory.createHandler("zzsxgmnsr").validate(xgm);
        EngineHandlerFactory.createHandler("zzsxgmnsr").execute(xgm);
        assertEquals("zzsxgmnsr", DataStore.all("tcvat_xgm_policy_confirm").get(0).getString("taxplayeraptitude"));

        EngineHandler ybhz = EngineHandlerFactory.createHandler("zzsybnsr_ybhz");
        TcvatEngineModel hz = TaxDeclareHelper.buildEngineModel("102", "2026-10-01", "2026-10-31", "zzsybnsr_ybhz", null, "nssb");
        // Summary validation fails for org 102, yet execute still runs and writes hzqylx "5", the
        // group's summaryorgtype, and at least one summary deduction row.
        assertThrows(KDBizException.class, () -> ybhz.validate(hz));
        ybhz.execute(hz);
        assertEquals("5", DataStore.all("tcvat_ybhz_policy_confirm").get(0).getString("hzqylx"));
        assertFalse(DataStore.all("tcvat_hz_deduction_sum").isEmpty());
    }

    @Test
    void taxPeriodsAreTakenFromTheGivenDate() {
        // Org 103 has no VAT category, and from 15 August its previous period is the quarter April
        // to June; org 104 is a general taxpayer without a deadline and gets monthly periods.
        DataStore.put("tctb_tax_main", Map.of("id", 103L, "orgid", Map.of("id", 103L), "enable", "1"));
        DataStore.put("tctb_tax_main", Map.of("id", 104L, "orgid", Map.of("id", 104L), "enable", "1", "categoryentryentity",
                List.of(Map.of("taxtype", Map.of("_entity", "bd_taxcategory", "id", 1L), "taxpayertype", "ybnsr", "enable", "1"))));
        java.util.Date aug = DateUtils.stringToDate("2025-08-15");
        assertEquals("2025-04-01", DateUtils.format(PeriodService.preTaxPeriod("103", aug).get("startDate")));
        assertEquals("2025-06-30", DateUtils.format(PeriodService.preTaxPeriod("103", aug).get("endDate")));
        assertEquals("2025-07-01", DateUtils.format(PeriodService.preTaxPeriod("104", aug).get("startDate")));
        assertEquals("2025-08-01", DateUtils.format(PeriodService.nowTaxPeriod("104", aug).get("startDate")));
        // Both end months count even though the dates fall mid-month: 15 January to 10 March gives
        // three months.
        assertEquals(List.of("2025-01", "2025-02", "2025-03"),
                PeriodService.getPeriodList(DateUtils.stringToDate("2025-01-15"), DateUtils.stringToDate("2025-03-10")));
    }

    @Test
    void summaryEngineModelsAreBuiltWithoutAPlanOrPolicyConfirm() {
        // Summary models carry the given org as a one-element org list.
        TcvatEngineModel hz = TaxDeclareHelper.buildEngineModel("100", "2026-10-01", "2026-10-31", "zzsybnsr_ybhz", null, "nssb");
        assertEquals(List.of(100L), hz.getCustom().get("orglist"));
        TcvatEngineModel yz = TaxDeclareHelper.buildEngineModel("100", "2026-10-01", "2026-10-31", "zzsybnsr_yz_zjg", null, "nssb");
        assertEquals(List.of(100L), yz.getCustom().get("orglist"));
    }

    @Test
    void calcTaskRefetchRunsTheHandlersLastEngineAndFeedsBackItsMessage() {
        // The task reads the small-scale confirmation 501 for org 101; params is a HashMap because
        // the task writes success back into it.
        policy("tcvat_xgm_policy_confirm", 501L, 101L, "zzsxgmnsr", "2026-10-01");
        TcvatDraftEngineCalcTask task = new TcvatDraftEngineCalcTask();
        Map<String, Object> params = new HashMap<>(Map.of("orgid", "101", "orgname", "Org B", "startdate", "2026-10-01",
                "enddate", "2026-10-31", "taxpayertype", "zzsxgmnsr", "draftpurpose", "nssb", "calcType", "refetch"));
        task.execute(RequestContext.get(), params);
        assertEquals("true", params.get("success"));
        assertTrue(task.getTaskInfo().getData().contains("Org B"), task.getTaskInfo().getData());
        // A finished refetch reports progress 100 and an info message naming the org.
        assertEquals(100, task.getTaskInfo().getProgress());
    }

    @Test
    void landPriceBatchTaskCreatesOneLedgerPerStageWithLandInfoOnce() {
        // Two stages exist, but land info and a sales confirmation ledger exist only for stage
        // 310.
        DataStore.put("bastax_taxproject", Map.of("id", 300L, "name", "Project P"));
        DataStore.put("bastax_stage", Map.of("id", 310L, "name", "Stage 1", "taxproject", 300L, "taxorg", 100L, "enable", "1"));
        DataStore.put("bastax_stage", Map.of("id", 311L, "name", "Stage 2", "taxproject", 300L, "taxorg", 100L, "enable", "1"));
        DataStore.put("tdm_develop_land_info", Map.of("id", 320L, "stage", Map.of("_entity", "bastax_stage", "id", 310L),
                "entryentity", List.of(Map.of("bgdjsq", "2026-01-01", "dsjrzksmj1", new BigDecimal("1000"), "yxdjtdjkhj1", new BigDecimal("500000")))));
        // Entries give 120 × 1 + 80 × 0.5 = 160 in sold area, and the land price share is 500000 ×
        // 160 / 1000 = 80000.
        DataStore.put("tcvat_fdc_xsqr_tz", Map.of("id", 330L, "org", Map.of("_entity", "bos_org", "id", 100L),
                "project", Map.of("_entity", "bastax_taxproject", "id", 300L), "stage", Map.of("_entity", "bastax_stage", "id", 310L),
                "skssqq", "2026-10-01", "skssqz", "2026-10-31", "entryentity", List.of(Map.of("dsjrksmj", new BigDecimal("120"), "dqqrxsebl", BigDecimal.ONE),
                        Map.of("dsjrksmj", new BigDecimal("80"), "dqqrxsebl", new BigDecimal("0.5")))));
        Map<String, Object> params = new HashMap<>(Map.of("orgids", "100", "projectids", "300", "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        new LandPriceDeductBatchCalcTask().execute(RequestContext.get(), params);
        // The message reads one success and no failures, and the ledger list holds one record.
        assertEquals("成功1条，失败0条", params.get("totalmsg"));
        DynamicObject entry = DataStore.all("tcvat_fdc_djdjxx_tz").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("160").compareTo(entry.getBigDecimal("dqdjjrksmj")));
        assertEquals(0, new BigDecimal("80000").compareTo(entry.getBigDecimal("dqydjtdjk")));
        // A copy reruns the task without touching the first run's message; the second run creates
        // no new ledger and reports zero successes.
        Map<String, Object> again = new HashMap<>(params);
        new LandPriceDeductBatchCalcTask().execute(RequestContext.get(), again);
        assertEquals(1, DataStore.all("tcvat_fdc_djdjxx_tz").size());
        assertEquals("成功0条，失败0条", again.get("totalmsg"));
    }
}
