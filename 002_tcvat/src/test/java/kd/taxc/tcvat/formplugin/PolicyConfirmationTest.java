/*
 * Opens the policy confirmation bills and the history policy page against a fixed org 100 set up
 * as a general taxpayer. The tests check that a new confirmation copies the previous period's
 * rate, that a rate change clears the period's draft, and that a saved bill opens read only. They
 * also check that small-scale bills read their own rule table, and that the history label names
 * the policies in force for each period. setUp stores a February confirmation at 5% and rate
 * options in tpo_tcvat_assist.
 */
package kd.taxc.tcvat.formplugin;

import static kd.taxc.tcvat.formplugin.account.DraftDetailScreensTest.m;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;

/** Policy confirmation (general and small-scale) and the history policy page. */
class PolicyConfirmationTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", m("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("tctb_tax_main", m("id", 500L, "orgid", 100L, "enable", "1", "registertype", "11", "codeandname", "Ltd",
                "categoryentryentity", List.of(m("taxtype", m("id", 1L), "deadline", "aysb"))));
        DataStore.put("tctb_tax_change_record", m("id", 501L, "maintableid", 500L, "taxtype", "zzs", "enable", "1",
                "taxpayertype", "ybnsr", "deadline", "aysb", "levytype", "1", "taxstartdate", "2020-01-01"));
        // Only entries with fstatus1 "1" become rate options, so 0.05 and 0.15 appear as 5% and
        // 15% and 0.1 is left out.
        DataStore.put("tpo_tcvat_assist", m("id", 600L, "number", "0001_01", "entryentity", List.of(
                m("fstatus1", "1", "fvalue1", "0.05"), m("fstatus1", "1", "fvalue1", "0.15"), m("fstatus1", "0", "fvalue1", "0.1"))));
        // D01 is a general-taxpayer rule for nssb; the small-scale test expects it not to appear.
        DataStore.put("tcvat_rule_diff", m("id", 801L, "org", m("id", 100L), "number", "D01", "enable", "1",
                "taxpayertype", "ybnsr", "rulepurpose", "nssb"));
        DataStore.put("tcvat_policy_confirm", m("id", 700L, "orgid", m("id", 100L), "reportperiod", "2024-02-01",
                "draftpurpose", "nssb", "taxplayeraptitude", "zzsybnsr", "deductionrate", "5%", "bqsfsyjzzc", "0"));
    }

    /**
     * Both taxpayertype and taxPayerType are set because different forms read different keys;
     * extra pairs go in last, so they override these defaults.
     */
    private static HostFormView openBill(String formId, Object pk, String start, String end, Object... extra) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        Map<String, Object> params = m("orgid", "100", "skssqq", start, "skssqz", end, "taxpayertype", "zzsybnsr",
                "taxPayerType", "zzsybnsr", "draftpurpose", "nssb", "status", "1", "readonly", false);
        params.putAll(m(extra));
        p.setCustomParams(params);
        return FormHost.open(p);
    }

    @Test
    void newConfirmationTakesLastPeriodRateAndResetsTheDraft() {
        // A submitted draft report (status 3) for March that a changed policy must remove.
        DataStore.put("tctb_draft_main", m("id", 910L, "org", m("id", 100L), "templatetype", "draft_zzsybnsr",
                "startdate", "2024-03-01", "enddate", "2024-03-31", "draftpurpose", "nssb", "status", "3"));
        DataStore.put("tcvat_query_ybnsr", m("id", 900L, "billno", "DRAFT-001", "org", m("id", 100L),
                "templatetype", "draft_zzsybnsr", "startdate", "2024-03-01", "enddate", "2024-03-31"));
        HostFormView view = openBill("tcvat_policy_confirm", null, "2024-03-01", "2024-03-31", "templatetype", "draft_zzsybnsr");
        // N comes first, then the two enabled rates from tpo_tcvat_assist.
        assertTrue(FormHost.events().contains("[tcvat_policy_confirm] deductionrate comboItems: [N=不适用, 5%=5%, 15%=15%]"));
        // The new March bill copies 5% from the February confirmation 700.
        assertEquals("5%", view.getModel().getValue("deductionrate"));
        assertEquals("0", view.getModel().getValue("bqsfsyjzzc"));
        assertEquals("zzsybnsr", view.getModel().getValue("taxplayeraptitude"));
        assertEquals("aysb", view.getModel().getValue("deadline"));
        // The rule tag holds the enabled differential rule D01 found for org 100.
        assertTrue(((String) view.getModel().getValue("ruledata_tag")).contains("D01"));
        // Opening the bill also shows the rules pop-up.
        assertEquals("tcvat_policy_rules", view.lastShown().getFormId());

        // A cell adjustment on DRAFT-001 that the rate change must delete.
        DataStore.put("tcvat_draft_edit", m("id", 990L, "draftnumber", "DRAFT-001", "rowcode", "taxamount"));
        view.setValue("deductionrate", "15%");
        assertTrue(DataStore.all("tcvat_draft_edit").isEmpty());
        // a changed policy drops the period's draft report and its cell adjustments
        assertTrue(DataStore.all("tctb_draft_main").isEmpty());
        view.invoke("save");
        // Save adds a new bill, which is found by skipping the February record.
        DynamicObject saved = DataStore.all("tcvat_policy_confirm").stream().filter(o -> o.getLong("id") != 700L).findFirst().get();
        assertEquals("15%", saved.getString("deductionrate"));
        // levytype is copied from the tax change record.
        assertEquals("1", saved.getString("levytype"));
    }

    @Test
    void savedConfirmationOpensReadOnlyWithoutResettingTheRate() {
        // Status 0 with readonly true opens February's record 700 as it was stored.
        HostFormView view = openBill("tcvat_policy_confirm", 700L, "2024-02-01", "2024-02-29", "status", "0", "readonly", true);
        assertFalse(view.isEnabled("deductionrate"));
        assertEquals("5%", view.getModel().getValue("deductionrate"));
    }

    @Test
    void smallScaleConfirmationReadsSmallScaleRules() {
        DataStore.put("tcvat_rule_deduction", m("id", 802L, "org", m("id", 100L), "number", "R01", "enable", "1",
                "taxpayertype", "xgmnsr", "rulepurpose", "nssb"));
        // A January to March period covers a full quarter, and the small-scale taxpayer type is
        // zzsxgmnsr.
        HostFormView view = openBill("tcvat_xgm_policy_confirm", null, "2024-01-01", "2024-03-31",
                "taxpayertype", "zzsxgmnsr", "rulePurpose", "nssb");
        String rules = (String) view.getModel().getValue("ruledata_tag");
        assertTrue(rules.contains("R01"));
        // The small-scale bill reads tcvat_rule_deduction only, so D01 is missing.
        assertFalse(rules.contains("D01"));
        // The rules pop-up gets the short type xgmnsr.
        assertEquals("xgmnsr", view.lastShown().getFormShowParameter().getCustomParam("taxpayertype"));
        view.invoke("save");
        assertEquals(1, DataStore.all("tcvat_xgm_policy_confirm").size());
    }

    @Test
    void historyNamesThePoliciesInForce() {
        DataStore.put("tcvat_policy_confirm", m("id", 701L, "orgid", m("id", 100L), "reportperiod", "2024-03-01",
                "draftpurpose", "nssb", "deductionrate", "N", "ruledata_tag", "{\"DIFF\":[{\"id\":801}]}"));
        DataStore.put("tcvat_policy_confirm", m("id", 702L, "orgid", m("id", 100L), "reportperiod", "2024-04-01",
                "draftpurpose", "nssb", "deductionrate", "5%", "ruledata_tag", "{\"DIFF\":[{\"id\":801}]}"));
        // March has rate N and differential rule 801, so only the differential deduction is named.
        assertEquals("适用：差额扣除。", historyLabel("2024-03-01", "2024-03-31"));
        // April adds the 5% rate, so the add-deduction policy is named before the differential
        // one.
        assertEquals("适用：加计抵减进项税，差额扣除。", historyLabel("2024-04-01", "2024-04-30"));
        // January has no confirmation, and the label has no text.
        assertEquals(null, historyLabel("2024-01-01", "2024-01-31"));
    }

    private static String historyLabel(String start, String end) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_history_policy");
        p.setCustomParams(m("orgid", "100", "skssqq", start, "skssqz", end, "taxPayerType", "zzsybnsr"));
        HostFormView view = FormHost.open(p);
        assertEquals("独立申报", view.getModel().getValue("declareType"));
        // The label's shown text is read from the control's shown state, not from the model.
        return (String) ((Label) view.getControl("labelaprule")).getShown().get("text");
    }
}
