/*
 * Drives the VAT declaration screens and their helper services through an in-memory host. Each
 * test seeds records into DataStore, opens forms through FormHost, then clicks, sets values or
 * calls services directly. It then asserts on stored rows, the parameters of child pages and the
 * event messages FormHost records. setUp resets the fixture before every test and registers a
 * zzsybnsr template, so each test starts from the same data. The static helpers open a form with
 * custom params, pick a child page by form id, and turn a value into a BigDecimal for comparison.
 */
package kd.taxc.tcvat.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.formplugin.declare.TcvatDeclarePlugin;

class DeclareReportTest {

    @BeforeEach
    void setUp() {
        DeclareFixture.reset();
        DeclareFixture.template("zzsybnsr", DeclareFixture.mainCells(), List.of());
    }

    static HostFormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return FormHost.open(p);
    }

    static HostFormView child(HostFormView view, String formId) {
        // reduce keeps the last match, so when a form id was shown more than once the newest page
        // is returned; with no match the result is null.
        return view.getChildren().stream().filter(v -> formId.equals(v.getFormId())).reduce((a, b) -> b).orElse(null);
    }

    static BigDecimal dec(Object v) {
        // Going through toString lets values held as strings or as numbers compare alike; a null
        // value throws.
        return new BigDecimal(v.toString());
    }

    @Test
    void savedDraftCellsAreWrittenIntoTheMatchingDeclaration() {
        // Declaration head 91 for org 100 over October 2026. The main-table row below points at it
        // through sbbid 91 and starts with sqldse at zero, so the written value is visible.
        DataStore.put("tcvat_nsrxx", Map.of("id", 91L, "org", Map.of("_entity", "bos_org", "id", 100L), "type", "zzsybnsr",
                "skssqq", DateUtils.stringToDate("2026-10-01"), "skssqz", DateUtils.stringToDate("2026-10-31")));
        DataStore.put("tcvat_ybnsr_zb", Map.of("id", 92L, "sbbid", 91L, "ewblxh", "1", "sqldse", BigDecimal.ZERO));
        DraftDto draft = new DraftDto();
        draft.setOrgId(100L);
        draft.setStartDate(DateUtils.stringToDate("2026-10-01"));
        draft.setEndDate(DateUtils.stringToDate("2026-10-31"));
        draft.setTemplateType("draft_zzsybnsr");
        // The draft cell tcvat_zlb_ybnsr_12_ybxm is expected to land in sqldse of the existing row
        // 92 of the declaration with the same org, period and type.
        new TcvatDraftService().updateDeclareReport(draft, Map.of("tcvat_zlb_ybnsr_12_ybxm", "33.00"));
        // compareTo ignores scale, so a stored 33 passes as well as 33.00. The size check that
        // follows makes sure the update wrote into row 92 instead of adding a second row.
        assertEquals(0, new BigDecimal("33.00").compareTo(DataStore.find("tcvat_ybnsr_zb", 92L).getBigDecimal("sqldse")));
        assertEquals(1, DataStore.all("tcvat_ybnsr_zb").size());
    }

    @Test
    void declarationIsFilledSavedSubmittedAndSummarised() {
        HostFormView view = open("tcvat_declare", DeclareFixture.october("100"));
        String data = (String) child(view, "bdtaxr_declare_edit").getFormShowParameter().getCustomParams().get("data");
        // The edit page receives its cells as one JSON string in the data param. The match is on
        // the serialised pair, so the value must carry exactly two decimals: "77.50".
        assertTrue(data.contains("\"tcvat_ybnsr_zb#1#ynsehj\":\"77.50\""), data);
        HostFormView flex = child(view, "tcvat_ybnsr_dataflex");
        // The summary fields of the flex page are read only after its queued client callbacks have
        // run.
        flex.runClientCallBacks();
        assertEquals(0, new BigDecimal("77.50").compareTo(dec(flex.getModel().getValue("bqybtse"))));
        // The rate field holds a formatted percent string, not a number.
        assertEquals("7.75%", flex.getModel().getValue("sfl"));
        view.clickItem("toolbarap", "save");
        // Submit follows save, so the head record exists. Billstatus B is the submitted state
        // asserted below.
        view.clickItem("toolbarap", "submit");
        DynamicObject head = DataStore.all("tcvat_zzs_declare_list").get(0);
        assertEquals("B", head.getString("billstatus"));
        DynamicObject zb = DataStore.all("tcvat_ybnsr_zb").get(0);
        // The saved main-table row is linked to the declaration head by sbbid holding the head's
        // primary key.
        assertEquals(head.getPkValue(), zb.get("sbbid"));
        assertEquals(0, new BigDecimal("77.50").compareTo(zb.getBigDecimal("bqybtse")));
        // A second org over the same month gets its own cells, which come out as "0" without
        // decimals, so org 100's figures do not carry over.
        HostFormView other = open("tcvat_declare", DeclareFixture.october("101"));
        String otherData = (String) child(other, "bdtaxr_declare_edit").getFormShowParameter().getCustomParams().get("data");
        assertTrue(otherData.contains("\"tcvat_ybnsr_zb#1#ynsehj\":\"0\""), otherData);
    }

    @Test
    void oneKeyGenerationRunsTheHandlerOfTheTaxpayerType() {
        HostFormView view = open("tcvat_declare", DeclareFixture.october("100"));
        view.invokeOperation("onekeygenerate");
        // One-key generation ends in a confirm whose callback id is
        // handle_onekey_generate_exception and whose text mentions the additional deduction ratio
        // (加计抵减比例).
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("confirm handle_onekey_generate_exception")
                && e.contains("加计抵减比例")), FormHost.events().toString());
    }

    @Test
    void aPeriodOfTwoMonthsIsRefusedAndAWholeMonthReloads() {
        HostFormView view = open("tcvat_declare", DeclareFixture.october("101"));
        // The page count before the change lets the test tell whether a reload happened.
        int pages = view.getChildren().size();
        FormHost.clearEvents();
        // Oct 1 to Nov 30 spans two months, which is neither a whole month nor a whole quarter. It
        // is refused with a message and no pages are added.
        view.setValue("skssqz", DataStore.toDate("2026-11-30"));
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("所属税期需为整月或整季度")));
        assertEquals(pages, view.getChildren().size());
        // Going back to a whole October reloads the declaration, so more child pages exist than
        // before.
        view.setValue("skssqz", DataStore.toDate("2026-10-31"));
        assertTrue(view.getChildren().size() > pages);
    }

    @Test
    void additionalTaxScreenStartsBehindTheLicenceCheckAndSubmits() {
        DataStore.put("tpo_template_type", Map.of("id", 950L, "number", "fjsf"));
        DataStore.put("tcvat_nsrxx", Map.of("id", 961L, "org", Map.of("id", 100L), "type", "fjsf", "skssqq", "2026-10-01",
                "skssqz", "2026-10-31", "billstatus", "A"));
        // A single template cell with the constant formula 12.5 makes the saved value easy to
        // check in tcvat_sb_fjsf.
        DataStore.put("bdtaxr_template_main", Map.of("id", 901L, "number", "FJSF", "type", "fjsf", "startdate", "2021-01-01", "enable", "1",
                "cellentity", List.of(Map.of("cellkey", "tcvat_sb_fjsf#1#ybzzs", "formula", "12.5"))));
        HostFormView view = open("tcvat_declare_edit", new java.util.HashMap<>(Map.of("type", "fjsf", "orgid", "100")));
        // Right after opening, submit stays disabled until a valid period is chosen.
        assertFalse(view.isEnabled("submit"));
        view.setValue("skssqz", DataStore.toDate("2026-11-30"));
        // Setting the end first and then the start still leaves Oct 1 to Nov 30. That is refused
        // because this tax must be filed by month.
        view.setValue("skssqq", DataStore.toDate("2026-10-01"));
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("税款所属期须符合纳税期限（按月）")));
        view.setValue("skssqz", DataStore.toDate("2026-10-31"));
        // A whole October enables submit and shows the bdtaxr_declare_old page.
        assertTrue(view.isEnabled("submit"));
        assertEquals("bdtaxr_declare_old", view.lastShown().getFormId());
        view.clickItem("toolbarap", "save");
        // Save writes the formula result 12.5 into the ybzzs column of the stored row.
        assertEquals(0, new BigDecimal("12.5").compareTo(DataStore.all("tcvat_sb_fjsf").get(0).getBigDecimal("ybzzs")));
        view.clickItem("toolbarap", "recalc");
        // Recalc asks for confirmation first. Answering Yes reshows the page with refresh set to
        // the string "true".
        view.answerConfirm("recalc", MessageBoxResult.Yes);
        assertEquals("true", view.lastShown().getFormShowParameter().getCustomParams().get("refresh"));
        view.clickItem("toolbarap", "submit");
        // After a successful submit the submit button is disabled again and a success message
        // (操作成功) is recorded.
        assertFalse(view.isEnabled("submit"));
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("操作成功")));
    }

    @Test
    void templateTypeRulesAndWholePeriods() {
        // With no org the helper returns its message under the orgmsg key instead of a template
        // type.
        assertEquals("请先选择税务组织", TaxDeclareHelper.checkBeforeGetTemplateType(null, null, null).get("orgmsg"));
        DataStore.put("bos_org", Map.of("id", 102L, "name", "Org C"));
        // Org 102 exists but has no tax configuration, so the lookup returns the message asking
        // for tax types to be set up.
        assertEquals("请先在基础资料税务信息中配置税种信息",
                TaxDeclareHelper.getTemplateType("declare", "102", "2026-10-01", "2026-10-31").get("orgmsg"));
        Map<String, Object> type = TaxDeclareHelper.getTemplateType("declare", "100", "2026-10-01", "2026-10-31");
        assertEquals("zzsybnsr", type.get("templatetype"));
        assertEquals(Boolean.FALSE, type.get("zerodeclare"));
        // The draft lookup with the extra sjjt argument yields the draft_ prefix plus the _sjjt
        // suffix on the zzsybnsr type.
        assertEquals("draft_zzsybnsr_sjjt", TaxDeclareHelper.getTemplateType("draft", "100", "2026-10-01", "2026-10-31", "sjjt").get("templatetype"));
        assertTrue(TaxDeclarationService.isNature(DateUtils.stringToDate("2026-10-01"), DateUtils.stringToDate("2026-10-31")));
        // Oct 1 to Dec 31 is a calendar quarter and is accepted.
        assertTrue(TaxDeclarationService.isNature(DateUtils.stringToDate("2026-10-01"), DateUtils.stringToDate("2026-12-31")));
        // Nov 1 to Jan 31 covers three months, but not a calendar quarter, so it is rejected.
        assertFalse(TaxDeclarationService.isNature(DateUtils.stringToDate("2026-11-01"), DateUtils.stringToDate("2027-01-31")));
        // A period starting on the 2nd is not a whole month.
        assertFalse(TaxDeclarationService.isNature(DateUtils.stringToDate("2026-10-02"), DateUtils.stringToDate("2026-10-31")));
        // No saved main record exists for org 100 in October at this point, so the lookup returns
        // null.
        assertNull(TaxDeclareHelper.getDeclareMain("100", "2026-10-01", "2026-10-31", "zzsybnsr"));
    }

    @Test
    void generationIsRefusedWhenAnotherDeclarationCoversThePeriod() {
        HostFormView view = open("tcvat_declare", DeclareFixture.october("101"));
        TcvatDeclarePlugin plugin = (TcvatDeclarePlugin) view.getPlugins().get(0);
        view.getPageCache().put("oldorgid", "101");
        // With no other declaration stored for the period, the configuration check passes.
        assertTrue(plugin.checkOrgTaxConfig("101", "2026-10-01", "2026-10-31"));
        // An existing declaration of a different taxpayer type (zzsxgmnsr) over the same month is
        // enough to refuse generation.
        DataStore.put("tcvat_zzs_declare_list", Map.of("id", 700L, "org", Map.of("id", 101L), "type", "zzsxgmnsr",
                "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        FormHost.clearEvents();
        assertFalse(plugin.checkOrgTaxConfig("101", "2026-10-01", "2026-10-31"));
        // The refusal names the org (Org B, seeded by the fixture for id 101) and both period
        // dates, and says no generation is needed.
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("组织【Org B】已存在属期为【2026-10-01】至【2026-10-31】")
                && e.contains("无需生成")), FormHost.events().toString());
    }
}
