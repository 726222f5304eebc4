/*
 * Drives the small-scale taxpayer draft screens through the in-memory FormHost and DataStore. Each
 * test seeds entity rows and opens the tab form with the parameters built in openTabs. It then
 * walks into child pages and pop-ups through lastShown, checking both the values shown and the
 * rows written back to the store. setUp empties both hosts before every test, so the seeded org,
 * draft bill and three account summary rows are the only shared state. A confirmed save in an
 * adjust pop-up updates the summary row and records a tcvat_draft_edit entry.
 */
package kd.taxc.tcvat.formplugin.account;

import static kd.taxc.tcvat.formplugin.account.DraftDetailScreensTest.m;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;

/** Small-scale taxpayer draft: the tab form, its income, diff and current payment pages and the income adjust. */
class SmallScaleDraftScreensTest {

    @BeforeEach
    void setUp() {
        // Both stores are reached through static calls, so clearing them first keeps rows and
        // views from an earlier test out of this one.
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", m("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("tcvat_query_ybnsr", m("id", 900L, "billno", "DRAFT-X1", "billstatus", "A", "org", m("id", 100L),
                "templatetype", "draft_zzsxgmnsr", "startdate", "2024-01-01", "enddate", "2024-03-31"));
        // Row 21 carries 200 + 300 + 100 = 600 across its three invoice columns, and the adjust
        // test expects its totalinvoiceamount to be recomputed from these columns after a change.
        DataStore.put("tcvat_xgm_account_summary", m("id", 21L, "org", m("id", 100L), "taxperiod", "2024-01", "deadline", "ajsb",
                "serialno", "X1", "description", "Retail 3%", "specialinvoiceamount", new BigDecimal("200"),
                "otherinvoiceamount", new BigDecimal("300"), "noneinvoiceamount", new BigDecimal("100"), "ruleid", 0L));
        DataStore.put("tcvat_xgm_account_summary", m("id", 22L, "org", m("id", 100L), "taxperiod", "2024-02", "deadline", "ajsb",
                "serialno", "X2", "description", "Repair 1%", "otherinvoiceamount", new BigDecimal("80"), "ruleid", 0L));
        // Row 23 differs from the others in deadline aysb, while openTabs passes deadLine ajsb;
        // the income list is expected to hold two rows, not three.
        DataStore.put("tcvat_xgm_account_summary", m("id", 23L, "org", m("id", 100L), "taxperiod", "2024-02", "deadline", "aysb",
                "serialno", "X3", "description", "Monthly filer row", "ruleid", 0L));
    }

    /**
     * The org, quarter and draft number match the seeded bill DRAFT-X1 and its summary rows.
     */
    private static HostFormView openTabs() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_xgm_taxdata_tab");
        p.setCustomParams(m("orgid", "100", "skssqq", "2024-01-01", "skssqz", "2024-03-31", "taxPayerType", "zzsxgmnsr",
                "draftpurpose", "nssb", "deadLine", "ajsb", "draftnumber", "DRAFT-X1", "billstatus", "A", "readonly", false));
        return FormHost.open(p);
    }

    @Test
    void incomeAdjustOfTheQuarterRecomputesTotals() {
        // The ruledata_tag lists one DIFF rule and no REDUCE rule, which the asserts below tie to
        // the diff tab being shown and the taxreduction tab being hidden.
        DataStore.put("tcvat_xgm_policy_confirm", m("id", 700L, "orgid", m("id", 100L), "reportperiod", "2024-01-01",
                "draftpurpose", "nssb", "taxplayeraptitude", "zzsxgmnsr", "ruledata_tag", "{\"DIFF\":[{\"id\":1}],\"REDUCE\":[]}"));
        HostFormView tabs = openTabs();
        assertTrue(tabs.isVisible("diff"));
        assertFalse(tabs.isVisible("taxreduction"));
        // Right after opening, the most recently shown child is expected to be the income list.
        HostFormView income = tabs.lastShown();
        assertEquals("tcvat_xgm_income_list", income.getFormId());
        assertEquals(2, income.getModel().getEntryRowCount("entryentity"));

        income.clickHyperLink("entryentity", "noneinvoiceamount", 0);
        // The hyperlink passes through an intermediate view, so the pop-up is the last view shown
        // by the view that the income list showed.
        HostFormView pop = income.lastShown().lastShown();
        assertEquals(new BigDecimal("100"), pop.getModel().getValue("cardoriginamount", 0));
        // Raising the total of row 21 from 100 to 150 makes the invoice total 200 + 300 + 150 =
        // 650, which is read back from the store below.
        pop.setValue("cardtotalamount", new BigDecimal("150"), 0);
        pop.setValue("cardtzsm", "unbilled March sales", 0);
        pop.invoke("save");
        DynamicObject row = DataStore.find("tcvat_xgm_account_summary", 21L);
        assertEquals(0, new BigDecimal("150").compareTo(row.getBigDecimal("noneinvoiceamount")));
        assertEquals(0, new BigDecimal("650").compareTo(row.getBigDecimal("totalinvoiceamount")));
        // The edit log stores the adjusted column as its rowcode.
        assertEquals("noneinvoiceamount", DataStore.all("tcvat_draft_edit").get(0).getString("rowcode"));
    }

    @Test
    void withoutPolicyTheRuleTabsHideAndTabsOpenTheirPages() {
        // No tcvat_xgm_policy_confirm row is seeded here, so both rule tabs are expected to be
        // hidden.
        HostFormView tabs = openTabs();
        assertFalse(tabs.isVisible("diff"));
        assertFalse(tabs.isVisible("taxreduction"));
        Tab tab = tabs.getControl("tabap");
        // Selecting a hidden tab still opens its page.
        tab.selectTab("diff");
        assertEquals("tcvat_xgm_diff_page", tabs.lastShown().getFormId());
        assertTrue(tabs.isVisible("btnfastsetting"));
        // The fast-setting button opens the rule config form and passes the tab matching the
        // selected page as CURRENT_TAB.
        tabs.clickButton("btnfastsetting");
        assertEquals("tcvat_rule_configs", tabs.lastShown().getFormId());
        assertEquals("diffruletab", tabs.lastShown().getFormShowParameter().getCustomParam("CURRENT_TAB"));
        tab.selectTab("currenttaxpayment");
        assertEquals("tcvat_xgm_current_pay", tabs.getChildren().get(tabs.getChildren().size() - 1).getFormId());
        // The button is expected to disappear once a tab other than diff is selected.
        assertFalse(tabs.isVisible("btnfastsetting"));
    }

    @Test
    void currentPaymentShowsTheDeclarationRowsOfTheQuarter() {
        DataStore.put("tcvat_nsrxx", m("id", 950L, "org", m("id", 100L), "type", "zzsaccount", "skssqq", "2024-01-01",
                "skssqz", "2024-03-31"));
        // the engine's row carries its org and a second run replaces it
        DataStore.put("bdtaxr_template_main", m("id", 960L, "type", "zzsaccount", "startdate", "2020-01-01", "enable", "1", "cellentity",
                List.of(m("cellkey", "tcvat_nsrxx#1#id", "formula", "950"), m("cellkey", "tcvat_xgm_current_payment#1#org_id", "formula", "0"))));
        // The assert below expects exactly one row, for org 100, although the template cell for
        // org_id holds formula 0.
        new SmallScaleCurrentPaymentEngine().createDraft("100", "2024-01-01", "2024-03-31", "ajsb", "nssb", null);
        new SmallScaleCurrentPaymentEngine().createDraft("100", "2024-01-01", "2024-03-31", "ajsb", "nssb", null);
        assertEquals(List.of(100L), DataStore.all("tcvat_xgm_current_payment").stream().map(r -> r.getDynamicObject("org").getPkValue()).toList());
        // Rows 31 and 32 point at declaration 950 with sequence 1 and 2. Row 31 holds 660.194, so
        // rounding to 660.19 on the page can be seen.
        DataStore.put("tcvat_xgm_current_payment", m("id", 31L, "org", m("id", 100L), "deadline", "ajsb", "sbbid", "950",
                "ewblxh", "1", "description", "Taxable sales", "incomeincludtax", new BigDecimal("680"),
                "salesexcludtax", new BigDecimal("660.194"), "taxrate", new BigDecimal("3")));
        DataStore.put("tcvat_xgm_current_payment", m("id", 32L, "org", m("id", 100L), "deadline", "ajsb", "sbbid", "950",
                "ewblxh", "2", "description", "Mixed rate", "taxrate", new BigDecimal("103")));
        HostFormView tabs = openTabs();
        ((Tab) tabs.getControl("tabap")).selectTab("currenttaxpayment");
        HostFormView pay = tabs.lastShown();
        assertEquals("680.00", String.valueOf(pay.getModel().getValue("incomeincludtax", 0)));
        assertEquals(0, new BigDecimal("660.19").compareTo((BigDecimal) pay.getModel().getValue("salesexcludtax", 0)));
        // The page does not show the stored rate as is: rate 3 is expected as the dash text and
        // rate 103 as the combined text checked next.
        assertEquals("——", pay.getModel().getValue("taxrate", 0));
        assertEquals("1%或3%", pay.getModel().getValue("taxrate", 1));
        // A field key with an index in brackets addresses one row's cell; this cell is expected to
        // be locked on row 0.
        assertFalse(pay.isEnabled("specialincludtax[0]"));
    }

    @Test
    void negativeAdjustNeedsConfirmation() {
        HostFormView income = openTabs().lastShown();
        // Row index 1 is summary row 22, whose otherinvoiceamount is 80.
        income.clickHyperLink("entryentity", "otherinvoiceamount", 1);
        HostFormView pop = income.lastShown().lastShown();
        pop.setValue("cardadjustamount", new BigDecimal("-100"), 0);
        pop.setValue("cardtzsm", "returned goods", 0);
        // A negative adjust asks for confirmation first, so nothing reaches the edit log until the
        // answer below.
        pop.invoke("save");
        assertTrue(DataStore.all("tcvat_draft_edit").isEmpty());
        // Answering Yes completes the save: 80 + (-100) = -20.
        pop.answerConfirm("save", MessageBoxResult.Yes);
        assertEquals(0, new BigDecimal("-20").compareTo(DataStore.find("tcvat_xgm_account_summary", 22L).getBigDecimal("otherinvoiceamount")));
    }
}
