/*
 * Covers the head office summary draft screens. These are lists built from branch rows, adjust
 * pop-ups that write back to one branch's row, deduction checks, tax reduction regrouping, two
 * apportion forms and policy confirmation. setUp empties the stores and seeds three orgs, the
 * March 2024 draft bill DRAFT-HZ1, an org group plan and a policy confirmation in which branch 101
 * declares and branch 102 does not. open supplies the common custom params and lets a test
 * override any of them. shown searches the messages FormHost has recorded, and dec reads back
 * stored decimals to show what each action persisted.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import static kd.taxc.tcvat.formplugin.account.DraftDetailScreensTest.m;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;

/** Summary (head office) draft screens: the tabs list the branches' rows, pop-ups adjust a cell of one branch. */
public class SummaryDraftScreensTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", m("id", 100L, "name", "Head office", "number", "HQ"));
        DataStore.put("bos_org", m("id", 101L, "name", "Branch North", "number", "BN"));
        DataStore.put("bos_org", m("id", 102L, "name", "Branch South", "number", "BS"));
        DataStore.put("tcvat_query_ybnsr", m("id", 900L, "billno", "DRAFT-HZ1", "billstatus", "A", "org", m("id", 100L),
                "templatetype", "draft_zzsybnsr_ybhz", "startdate", "2024-03-01", "enddate", "2024-03-31"));
        DataStore.put("tctb_org_group_latest", m("id", 700L, "status", "2", "taxtype", "zzs", "effectdate", "2020-01-01",
                "orgrow", List.of(m("orgid", m("id", 100L), "declaration", "2", "levelname", "1"))));
        // issuesbb marks which branches declare. The apportion test expects branch 102's false
        // flag to appear on the form and its ynse to stay at zero.
        DataStore.put("tcvat_ybhz_policy_confirm", m("id", 502L, "orgid", 100L, "draftpurpose", "nssb", "deductionrate", "10%",
                "startdate", "2024-03-01", "enddate", "2024-03-31", "prelevyrate", "2",
                "hzentryentity", List.of(m("assignorg", 101L, "issuesbb", true), m("assignorg", 102L, "issuesbb", false))));
    }

    /**
     * drafttype defaults to the opened form id. Values in extra are put after the defaults, so a
     * repeated key replaces the default, as taxpayertype does for the yz apportion form.
     */
    static HostFormView open(String formId, Object... extra) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        Map<String, Object> params = m("orgid", "100", "skssqq", "2024-03-01", "skssqz", "2024-03-31", "taxpayertype", "zzsybnsr_ybhz",
                "draftpurpose", "nssb", "drafttype", formId, "draftnumber", "DRAFT-HZ1", "deadLine", "aysb",
                "billstatus", "A", "readonly", false);
        params.putAll(m(extra));
        p.setCustomParams(params);
        return FormHost.open(p);
    }

    private static BigDecimal dec(String entity, long id, String field) {
        return DataStore.find(entity, id).getBigDecimal(field);
    }

    /**
     * Matching is by substring, so the given text can be just a prefix such as "tip: " or "error:
     * " followed by the start of the message.
     */
    private static boolean shown(String text) {
        return FormHost.events().stream().anyMatch(s -> s.contains(text));
    }

    @Test
    void summaryIncomeCellAdjustWritesTheBranchRow() {
        DataStore.put("bastax_taxorg", m("id", 201L, "org", m("id", 101L), "taxpayer", "North Trading Ltd"));
        DataStore.put("bastax_taxorg", m("id", 202L, "org", m("id", 102L), "taxpayer", "South Trading Ltd"));
        // Two branch rows sit under head office 100: row 11 for branch 101 carries 1000 in
        // specialinvoiceamount, and row 12 for branch 102 carries 1000 in otherinvoiceamount.
        for (Object[] r : new Object[][]{{11L, 101L, "H1", "Goods 13%", "specialinvoiceamount"}, {12L, 102L, "H2", "Service 6%", "otherinvoiceamount"}}) {
            DataStore.put("tcvat_hz_account_summary", m("id", r[0], "org", m("id", 100L), "suborg", m("id", r[1]), "levelname", "2",
                    "taxpayertype", "zzsybnsr_ybhz", "startdate", "2024-03-01", "enddate", "2024-03-31", "serialno", r[2],
                    "description", r[3], "taxmethod", "ybjs", "taxrate", "0.13", r[4], new BigDecimal("1000"),
                    "taxamount", new BigDecimal("1000"), "ruleid", 0L));
        }
        HostFormView tab = open("tcvat_ybhz_income_list");
        // The branch name is looked up through bastax_taxorg by suborg, so row 1 shows the
        // taxpayer of org 102.
        assertEquals("South Trading Ltd", tab.getModel().getValue("suborgname", 1));
        tab.clickHyperLink("entryentity", "specialinvoiceamount", 0);
        HostFormView pop = tab.lastShown().lastShown();
        assertEquals("tcvat_ybhz_accdetail_list", pop.getFormId());
        // Pop-up row index 1 is adjusted. With no explanation set, the first save is expected to
        // raise a tip naming row 2, counted from 1, instead of saving.
        pop.setValue("cardadjustamount", new BigDecimal("-40"), 1);
        pop.invoke("save");
        assertTrue(shown("tip: 第2行"));
        pop.setValue("cardtzsm", "returned goods", 1);
        pop.invoke("save");
        // After the explained save, row 11 goes from 1000 to 1000 - 40 = 960, and branch 102's row
        // stays at 1000.
        assertEquals(0, new BigDecimal("960").compareTo(dec("tcvat_hz_account_summary", 11L, "specialinvoiceamount")));
        assertEquals(0, new BigDecimal("1000").compareTo(dec("tcvat_hz_account_summary", 12L, "otherinvoiceamount")));
        // The edit log records the list form id as drafttype and the adjustment of -40 in tzszh.
        DynamicObject edit = DataStore.all("tcvat_draft_edit").get(0);
        assertEquals("tcvat_ybhz_income_list", edit.getString("drafttype"));
        assertEquals(0, new BigDecimal("-40").compareTo(edit.getBigDecimal("tzszh")));
    }

    @Test
    void deductionEditIsCheckedThenSavedAndRecomputesAddDeduction() {
        // Row 41 has taxamount 130, which the page uses as the upper bound for inputtaxamount.
        DataStore.put("tcvat_hz_deduction_sum", m("id", 41L, "org", m("id", 100L), "startdate", "2024-03-01", "enddate", "2024-03-31",
                "taxpayertype", "zzsybnsr_ybhz", "pid", 0L, "serialno", "HD1", "deductiontype", "1",
                "amount", new BigDecimal("1000"), "taxamount", new BigDecimal("130"), "inputtaxamount", BigDecimal.ZERO));
        HostFormView tab = open("tcvat_hz_deduction_list");
        // 200 exceeds the row's tax of 130, so an error is expected and the stored value stays 0.
        tab.setValue("inputtaxamount", new BigDecimal("200"), 0);
        assertTrue(shown("error: 即征即退进项税额应当小于或等于税额"));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec("tcvat_hz_deduction_sum", 41L, "inputtaxamount")));
        // A negative amount is refused with its own error.
        tab.setValue("amount", new BigDecimal("-1"), 0);
        assertTrue(shown("error: 金额不可以为负数"));

        tab.setValue("amount", new BigDecimal("1000"), 0);
        // 30 is within 130 and is written to the stored row. That value then feeds the
        // add-deduction rows read below.
        tab.setValue("inputtaxamount", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("30").compareTo(dec("tcvat_hz_deduction_sum", 41L, "inputtaxamount")));
        // add-deduction: general (130 - 30) x 10%, JZJT 30 x 10%
        Map<String, BigDecimal> add = new java.util.HashMap<>();
        // Rows are keyed by rowno: 1 holds the general part and 2 holds the JZJT part.
        DataStore.all("tcvat_hz_income_add_tem").forEach(o -> add.put(o.getString("rowno"), o.getBigDecimal("currentamount")));
        assertEquals(0, new BigDecimal("10").compareTo(add.get("1")));
        assertEquals(0, new BigDecimal("3").compareTo(add.get("2")));
        assertTrue(DataStore.all("tcvat_draft_edit").stream().anyMatch(o -> "inputtaxamount".equals(o.getString("rowcode"))));
    }

    @Test
    void downDeductionRowsOfTheWaitDraftLoadWithoutSavingThem() {
        // The list shows the bizdef number as the deduction type, so the row is seeded with a
        // reference to id 88 rather than a plain code.
        DataStore.put("tpo_tcvat_bizdef", m("id", 88L, "number", "VAT_JXDK_BQDK_11", "name", "down"));
        DataStore.put("tcvat_hz_wait_deduct_sum", m("id", 43L, "org", m("id", 100L), "startdate", "2024-03-01", "enddate", "2024-03-31",
                "taxpayertype", "zzsybnsr_ybhz", "serialno", "HW1", "deductiontype", m("_entity", "tpo_tcvat_bizdef", "id", 88L),
                "count", 2, "amount", new BigDecimal("500"), "taxamount", new BigDecimal("65")));
        HostFormView tab = open("tcvat_hz_deduction_list");
        // Wait-deduction rows appear in the fields with suffix 1, apart from the editable
        // deduction columns.
        assertEquals("VAT_JXDK_BQDK_11", tab.getModel().getValue("deductiontype1", 0));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) tab.getModel().getValue("amount1", 0)));
        // Loading must leave the stored reference and the edit log unchanged.
        assertEquals(88L, DataStore.find("tcvat_hz_wait_deduct_sum", 43L).getDynamicObject("deductiontype").getLong("id"));
        assertTrue(DataStore.all("tcvat_draft_edit").isEmpty());
    }

    @Test
    void taxReductionAdjustRegroupsTheReductionSummaryOnClose() {
        DataStore.put("tcvat_hz_taxreduce_sum", m("id", 31L, "org", m("id", 100L), "suborg", m("id", 101L), "levelname", "2",
                "taxpayertype", "zzsybnsr_ybhz", "deadline", "aysb", "startdate", "2024-03-01", "enddate", "2024-03-31",
                "serialno", "T1", "description", "Tax control equipment", "taxreductionid", 7001L, "taxreductioncode", "0001129914",
                "taxreductionname", "Equipment fee", "taxreductiontype", "1", "currentamount", new BigDecimal("280")));
        HostFormView tab = open("tcvat_hz_taxreduce_accou");
        // Adjusting the reduction amount follows the same two-level pop-up path as income and ends
        // at tcvat_hz_accdetail_list.
        tab.clickHyperLink("entryentity", "currentamount", 0);
        HostFormView pop = tab.lastShown().lastShown();
        assertEquals("tcvat_hz_accdetail_list", pop.getFormId());
        pop.setValue("cardadjustamount", new BigDecimal("20"), 0);
        pop.setValue("cardtzsm", "second device", 0);
        pop.invoke("save");
        // The branch row goes to 280 + 20 = 300, and the regrouped summary holds one row with
        // bqfse 300.
        assertEquals(0, new BigDecimal("300").compareTo(dec("tcvat_hz_taxreduce_sum", 31L, "currentamount")));
        List<DynamicObject> sums = DataStore.all("tcvat_hz_taxre_summary");
        assertEquals(1, sums.size());
        assertEquals(0, new BigDecimal("300").compareTo(sums.get(0).getBigDecimal("bqfse")));
    }

    @Test
    void apportionSharesTheHeadOfficeTaxByCumulativeSalesOfDeclaringBranches() {
        // The seeded ratios equal each branch's ljxse over the head office's 10000: 6000 / 10000 =
        // 0.6 and 2500 / 10000 = 0.25.
        DataStore.put("tcvat_ybhz_yz_taxrate_det", m("id", 40L, "org", 100L, "startdate", "2024-03-01", "enddate", "2024-03-31",
                "zjgsqqbljxse", new BigDecimal("8000"), "zjgdqqbljxse", new BigDecimal("10000")));
        DataStore.put("tcvat_zlb_apportbill", m("id", 41L, "org", 100L, "suborg", 101L, "declaretype", "1", "startdate", "2024-03-01",
                "enddate", "2024-03-31", "ljxse", new BigDecimal("6000"), "jsbl", new BigDecimal("0.6")));
        DataStore.put("tcvat_zlb_apportbill", m("id", 42L, "org", 100L, "suborg", 102L, "declaretype", "1", "startdate", "2024-03-01",
                "enddate", "2024-03-31", "ljxse", new BigDecimal("2500"), "jsbl", new BigDecimal("0.25")));
        HostFormView form = open("tcvat_ybhz_tax_apportion");
        assertEquals(Boolean.FALSE, form.getModel().getValue("issuesbb", 1));
        // Setting zjgynse to 500 and saving gives branch 101 a share of 500 x 0.6 = 300.
        form.setValue("zjgynse", new BigDecimal("500"));
        form.setValue("zjgsqqbljxse", new BigDecimal("9000"));
        form.invoke("save");
        assertEquals(0, new BigDecimal("300").compareTo(dec("tcvat_zlb_apportbill", 41L, "ynse")));
        // a branch that does not declare keeps its share
        assertEquals(0, BigDecimal.ZERO.compareTo(dec("tcvat_zlb_apportbill", 42L, "ynse")));
        // The changed zjgsqqbljxse, 9000 in place of 8000, is saved back to the rate detail row.
        assertEquals(0, new BigDecimal("9000").compareTo(DataStore.all("tcvat_ybhz_yz_taxrate_det").get(0).getBigDecimal("zjgsqqbljxse")));
    }

    @Test
    void preLevyApportionSaveRefusesSplitTaxesThatMissTheBranchShare() {
        String[] period = {"startdate", "2024-03-01", "enddate", "2024-03-31"};
        // Ids derive from the branch id: apportion rows 51 and 52, split rows 61 and 62. Each
        // branch's split fpse equals its normaltaxamount, 600 and 400.
        for (long b : new long[]{101L, 102L}) {
            BigDecimal share = new BigDecimal(b == 101L ? "600" : "400");
            DataStore.put("tcvat_zlb_yz_apportion", m("id", b - 50, "org", 100L, "suborg", b, "levelname", "2", period[0], period[1],
                    period[2], period[3], "normaltaxamount", share));
            DataStore.put("tcvat_zlb_yz_ejjgseft", m("id", b - 40, "org", 100L, "suborg", m("id", b), "parentid", 0L, "levelname", "2",
                    period[0], period[1], period[2], period[3], "fpbl", BigDecimal.ONE, "fpse", share));
        }
        HostFormView form = open("tcvat_ybhz_yz_apportion", "taxpayertype", "zzsybnsr_yz_zjg");
        // Row index 1 is branch 102. 350 falls short of its share of 400, so save throws and row
        // 62 keeps 400.
        form.setValue("fpse", new BigDecimal("350"), 1);
        org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class, () -> form.invoke("save"));
        assertEquals(0, new BigDecimal("400").compareTo(dec("tcvat_zlb_yz_ejjgseft", 62L, "fpse")));
        // 300 in fpse plus 100 in ysfwfpse makes the 400 share, and this save goes through and
        // stores both values.
        form.setValue("fpse", new BigDecimal("300"), 1);
        form.setValue("ysfwfpse", new BigDecimal("100"), 1);
        form.setValue("ysfwfpbl", BigDecimal.ONE, 1);
        form.invoke("save");
        assertEquals(0, new BigDecimal("300").compareTo(dec("tcvat_zlb_yz_ejjgseft", 62L, "fpse")));
        assertEquals(0, new BigDecimal("100").compareTo(dec("tcvat_zlb_yz_ejjgseft", 62L, "ysfwfpse")));
    }

    @Test
    void summaryPolicyConfirmationTakesTheDeclarePlanAndItsBranches() {
        // The tax main record, its change record with deadline aysb, and plan 701 with a head
        // office row and one branch row are seeded before the form opens.
        DataStore.put("tctb_tax_main", m("id", 500L, "orgid", m("id", 100L), "enable", "1", "registertype", "11",
                "categoryentryentity", List.of(m("taxtype", m("id", 1L), "taxpayertype", "ybnsr", "levytype", "1", "enable", "1"))));
        DataStore.put("tctb_tax_change_record", m("id", 501L, "maintableid", 500L, "taxtype", "zzs", "enable", "1", "taxpayertype", "ybnsr",
                "deadline", "aysb", "taxstartdate", "2020-01-01"));
        DataStore.put("tctb_org_group_latest", m("id", 701L, "status", "2", "taxtype", "zzs", "summaryorgtype", "5", "summaryway", "2",
                "prelevyrate", "2", "zfjgsefpfs", "1", "zjggdbl", new BigDecimal("25"), "orgrow", List.of(
                        m("orgid", 100L, "levelname", "1", "declaration", "1", "level", 1), m("orgid", 101L, "levelname", "2", "declaration", "2", "level", 2))));
        // The two entry rows expected next match plan 701's orgrow, not the single row of plan 700
        // from setUp.
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("tcvat_ybhz_policy_confirm");
        p.setCustomParams(m("orgid", "100", "skssqq", "2024-04-01", "skssqz", "2024-04-30", "taxPayerType", "zzsybnsr_ybhz",
                "draftpurpose", "nssb", "status", "1", "planid", "701", "readonly", false));
        HostFormView form = FormHost.open(p);
        assertEquals(2, form.getModel().getEntryRowCount("hzentryentity"));
        // zjggdbl is stored as 25 and shown as the fraction 0.25.
        assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) form.getModel().getValue("zjggdbl")));
        form.invoke("save");
        // setUp already stores one policy confirmation, so the newly saved one is picked out by
        // assignplan "1".
        DynamicObject saved = DataStore.all("tcvat_ybhz_policy_confirm").stream().filter(o -> "1".equals(o.getString("assignplan")))
                .findFirst().get();
        // The saved deadline matches the change record's aysb.
        assertEquals("aysb", saved.getString("deadline"));
        assertEquals(2, saved.getDynamicObjectCollection("hzentryentity").size());
    }
}
