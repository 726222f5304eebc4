/*
 * Opens the output-check pop-ups with the custom parameters the draft passes and inspects which
 * invoice lists and boxes they show. The invoice tables hold rows for different orgs and months,
 * so the tests prove filtering by org 100 and March 2024. They also cover the two flags that
 * choose which boxes appear, and where the config button leads.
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

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.list.BillList;

/** The output tax check pop-ups the draft shows before its second step. */
class OutPutCheckTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", m("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bos_org", m("id", 101L, "name", "Org B", "number", "B"));
        // Among the repeat-invoice rows only A1 matches both org 100 and March; A0 is February and
        // Z9 belongs to org 101.
        DataStore.put("tcvat_ybnsr_repeat_invoic", m("id", 1L, "org", m("id", 100L), "skssqq", "2024-03-01", "skssqz", "2024-03-31",
                "draftpurpose", "nssb", "invoiceno", "A1"));
        DataStore.put("tcvat_ybnsr_repeat_invoic", m("id", 2L, "org", m("id", 100L), "skssqq", "2024-02-01", "skssqz", "2024-02-29",
                "draftpurpose", "nssb", "invoiceno", "A0"));
        DataStore.put("tcvat_ybnsr_repeat_invoic", m("id", 3L, "org", m("id", 101L), "skssqq", "2024-03-01", "skssqz", "2024-03-31",
                "draftpurpose", "nssb", "invoiceno", "Z9"));
        DataStore.put("tcvat_ybnsr_rule_invoice", m("id", 4L, "org", m("id", 100L), "skssqq", "2024-03-01", "skssqz", "2024-03-31",
                "draftpurpose", "nssb", "invoiceno", "B7"));
    }

    /**
     * Every pop-up gets org 100, March 2024 and purpose nssb; ruleFlag and invoiceFlag choose
     * which boxes the form shows.
     */
    private static HostFormView open(String formId, boolean ruleFlag, boolean invoiceFlag) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(m("orgid", "100", "startdate", "2024-03-01", "enddate", "2024-03-31", "ruleFlag", ruleFlag,
                "invoiceFlag", invoiceFlag, "draftpurpose", "nssb"));
        return FormHost.open(p);
    }

    private static List<Object> invoiceNos(HostFormView view, String list) {
        // Reads the rows the named list control loaded and keeps only their invoice numbers, in
        // list order.
        return ((BillList) view.getControl(list)).getRows().stream().map(r -> r.get("invoiceno")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void ybnsrCheckListsThePeriodsInvoicesAndGoesToConfig() {
        HostFormView view = open("tcvat_ybnsr_check_rule", true, true);
        // rulelist reads the repeat-invoice table, filtered to A1.
        assertEquals(List.of("A1"), invoiceNos(view, "rulelist"));
        // invoicelist reads the rule-invoice table, where B7 is the only row.
        assertEquals(List.of("B7"), invoiceNos(view, "invoicelist"));
        // With both lists shown, the invoice box is collapsed.
        assertTrue(FormHost.events().contains("[tcvat_ybnsr_check_rule] invoicebox collapse: true"));
        view.clickButton("config");
        assertTrue(view.isClosed());
        // The ybnsr form closes and returns goconfig to its caller.
        assertEquals(Map.of("goconfig", "true"), view.getReturnData());
    }

    @Test
    void onlyTheFlaggedListShows() {
        HostFormView view = open("tcvat_ybnsr_check_rule", true, false);
        assertFalse(view.isVisible("invoicebox"));
        assertTrue(view.isVisible("rulebox"));
        // With only one box shown, nothing is collapsed.
        assertFalse(FormHost.events().stream().anyMatch(s -> s.contains("collapse")));
    }

    @Test
    void groupCheckOpensTheRuleConfigList() {
        // Z8 belongs to org 101, so the org-100 group check must leave it out.
        DataStore.put("tcvat_checkdata_invoice", m("id", 5L, "org", m("id", 101L), "skssqq", "2024-03-01", "skssqz", "2024-03-31",
                "draftpurpose", "nssb", "invoiceno", "Z8"));
        HostFormView view = open("tcvat_check_rule", false, true);
        // The list is empty because the only check-data invoice belongs to another org.
        assertEquals(List.of(), invoiceNos(view, "invoicelist"));
        assertFalse(view.isVisible("rulebox"));
        view.clickButton("config");
        // The group form opens a template tree list instead of closing with return data.
        HostFormView config = view.lastShown();
        assertEquals("bos_templatetreelist", config.getFormId());
        // The org passes through to the config list as the string "100".
        assertEquals("100", config.getFormShowParameter().getCustomParam("orgid"));
    }
}
