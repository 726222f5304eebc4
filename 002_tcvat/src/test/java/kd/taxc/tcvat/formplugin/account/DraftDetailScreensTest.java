/*
 * Drives the general-taxpayer draft detail lists (income, deduction and wait deduction) for org
 * 100 in March 2024 against draft DRAFT-001. Clicking an income amount opens a tab pop-up whose
 * adjust form writes back into the summary row and records the change in tcvat_draft_edit. The
 * tests cover required notes, the negative-value confirmation, drill-down to source rows,
 * deduction edit checks that recompute the add-deduction amount, and refusal once the draft is
 * submitted. The 10% March policy rate in setUp is the rate those recomputations use. The public
 * helper m builds the maps that all of these tests use.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;

/** General-taxpayer draft detail screens: the draft tabs, their adjust pop-ups and the adjust record tab. */
public class DraftDetailScreensTest {

    /**
     * Builds an insertion-ordered map from alternating keys and values; a later duplicate key
     * replaces the earlier value, an odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    public static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", m("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("tctb_tax_main", m("id", 500L, "orgid", 100L));
        DataStore.put("tctb_tax_change_record", m("id", 501L, "maintableid", 500L, "taxtype", "zzs", "enable", "1",
                "taxpayertype", "ybnsr", "deadline", "aysb", "taxstartdate", "2020-01-01"));
        DataStore.put("tcvat_policy_confirm", m("id", 700L, "orgid", m("id", 100L), "reportperiod", "2024-03-01",
                "draftpurpose", "nssb", "deductionrate", "10%"));
        // Draft 900 is in status A, which allows edits; the last test moves it to B to check the
        // refusal.
        DataStore.put("tcvat_query_ybnsr", m("id", 900L, "billno", "DRAFT-001", "billstatus", "A", "org", m("id", 100L),
                "templatetype", "draft_zzsybnsr", "startdate", "2024-03-01", "enddate", "2024-03-31"));
        // Summary row 11 is "Goods 13%" with 1000 special-invoice amount and 1000 taxamount; the
        // adjust tests change these values.
        DataStore.put("tcvat_account_summary", m("id", 11L, "org", m("id", 100L), "taxperiod", "2024-03", "deadline", "aysb",
                "serialno", "S1", "description", "Goods 13%", "taxmethod", "ybjs", "taxmethodtype", "ybjs",
                "specialinvoiceamount", new BigDecimal("1000"), "specialtaxamount", new BigDecimal("130"),
                "taxamount", new BigDecimal("1000"), "ruleid", 0L));
        DataStore.put("tcvat_account_summary", m("id", 12L, "org", m("id", 100L), "taxperiod", "2024-03", "deadline", "aysb",
                "serialno", "S2", "description", "Service 6%", "taxmethod", "ybjs", "otherinvoiceamount", new BigDecimal("500"),
                "taxamount", new BigDecimal("500"), "ruleid", 0L));
    }

    private static HostFormView open(String formId, Object... extra) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // drafttype repeats the form id, and every list is opened for DRAFT-001, org 100 and
        // March; extra pairs override these defaults.
        Map<String, Object> params = m("orgid", "100", "skssqq", "2024-03-01", "skssqz", "2024-03-31", "taxpayertype", "zzsybnsr",
                "draftpurpose", "nssb", "drafttype", formId, "draftnumber", "DRAFT-001", "deadLine", "aysb",
                "billstatus", "A", "readonly", false);
        params.putAll(m(extra));
        p.setCustomParams(params);
        return FormHost.open(p);
    }

    /** Opens the income tab, the special-invoice amount of "Goods 13%" and returns its adjust pop-up. */
    private static HostFormView adjustPopOfGoods(HostFormView income) {
        // The assertion pins "Goods 13%" to row index 1 before clicking that row.
        assertEquals("Goods 13%", income.getModel().getValue("description", 1));
        // The hyperlink opens a tab container, whose last shown form is the adjust pop-up.
        income.clickHyperLink("entryentity", "specialinvoiceamount", 1);
        return income.lastShown().lastShown();
    }

    @Test
    void incomeCellAdjustWritesDraftAndRecordAfterANote() {
        HostFormView income = open("tcvat_income_list");
        assertEquals(2, income.getModel().getEntryRowCount("entryentity"));
        HostFormView pop = adjustPopOfGoods(income);
        assertEquals("tcvat_accdetail_list", pop.getFormId());
        // Row 0 of the pop-up holds the cell's original 1000.
        assertEquals(new BigDecimal("1000"), pop.getModel().getValue("cardoriginamount", 0));

        pop.setValue("cardadjustamount", new BigDecimal("-50"), 1);
        // The adjust sum is the original plus the adjustment: 1000 + (-50) = 950.
        assertEquals(0, new BigDecimal("950").compareTo((BigDecimal) pop.getModel().getValue("adjustsumamount")));
        pop.invoke("save");
        // The tip names row 2, the one-based form of row index 1, because an adjustment there has
        // no note.
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("tip: 第2行")));
        // The refused save writes no adjust record.
        assertTrue(DataStore.all("tcvat_draft_edit").isEmpty());

        pop.setValue("cardtzsm", "credit note", 1);
        pop.invoke("save");
        assertTrue(pop.isClosed());
        DynamicObject draft = DataStore.find("tcvat_account_summary", 11L);
        assertEquals(0, new BigDecimal("950").compareTo(draft.getBigDecimal("specialinvoiceamount")));
        // taxamount follows the special-invoice change to 950 as well.
        assertEquals(0, new BigDecimal("950").compareTo(draft.getBigDecimal("taxamount")));
        List<DynamicObject> edits = DataStore.all("tcvat_draft_edit");
        assertEquals(1, edits.size());
        // A plain adjustment is recorded as type "2" with the -50 delta.
        assertEquals("2", edits.get(0).getString("adjusttype"));
        assertEquals(0, new BigDecimal("-50").compareTo(edits.get(0).getBigDecimal("tzszh")));
        // Any adjustment flags draft 900 as modified.
        assertEquals(1, DataStore.find("tcvat_query_ybnsr", 900L).getInt("ismodified"));

        // the record tab of the same cell lists the adjustment
        income.clickHyperLink("entryentity", "specialinvoiceamount", 1);
        // Clicking the same cell again gives a fresh tab container, and selecting its record tab
        // shows the edit list.
        HostFormView tabs = income.lastShown();
        ((Tab) tabs.getControl("tabap")).selectTab("record");
        HostFormView record = tabs.lastShown();
        assertEquals("tcvat_draft_edit_list", record.getFormId());
        assertEquals("credit note", record.getModel().getValue("tzsm", 0));
    }

    @Test
    void drillDownListsTheOrgsSourceRowsOfTheMonth() {
        // The datasource tells the drill-down which ledger fields carry the org and the date; that
        // is how 72 (April) and 73 (org 101) are left out.
        DataStore.put("tctb_custom_datasource", m("id", 300L, "entityname", "tcvat_sales_ledger", "entryentity", List.of(
                m("fieldname", "org", "fieldstate", "orgstate"), m("fieldname", "bizdate", "fieldstate", "datastate"))));
        // Invoice 61 ties serial S1, the Goods row, to datasource 300, so it is the row whose
        // table link is clicked.
        DataStore.put("tcvat_income_invoice", m("id", 61L, "taxaccountserialno", "S1", "type", "5", "taxperiod", "2024-03",
                "invoiceamount", new BigDecimal("1000"), "table", m("id", 300L)));
        DataStore.put("tcvat_sales_ledger", m("id", 71L, "org", m("id", 100L), "bizdate", "2024-03-05"));
        DataStore.put("tcvat_sales_ledger", m("id", 72L, "org", m("id", 100L), "bizdate", "2024-04-02"));
        DataStore.put("tcvat_sales_ledger", m("id", 73L, "org", m("id", 101L), "bizdate", "2024-03-09"));
        HostFormView pop = adjustPopOfGoods(open("tcvat_income_list", "startDate", "2024-03-01", "endDate", "2024-03-31"));
        pop.clickHyperLink("entryentity", "table", 0);
        HostFormView detail = pop.lastShown();
        assertEquals("tcvat_draft_detail_list", detail.getFormId());
        List<DynamicObject> rows = ((kd.bos.list.BillList) detail.getControl("billlistap")).getRows();
        assertEquals(List.of(71L), rows.stream().map(r -> r.getLong("id")).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Input tax 200 exceeds the row's tax of 130, so the edit is refused and the store keeps zero.
     */
    @Test
    void deductionCellEditChecksJzjtInputTaxAndRecomputesAddDeduction() {
        DataStore.put("tcvat_deduction_summary", m("id", 41L, "org", m("id", 100L), "taxperiod", "2024-03", "deadline", "aysb",
                "pid", 0L, "serialno", "D1", "deductiontype", "1", "amount", new BigDecimal("1000"),
                "taxamount", new BigDecimal("130"), "inputtaxamount", BigDecimal.ZERO));
        HostFormView deduction = open("tcvat_deduction_list");
        deduction.setValue("inputtaxamount", new BigDecimal("200"), 0);
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("error: 即征即退进项税额应当小于或等于税额")));
        assertEquals(0, BigDecimal.ZERO.compareTo(DataStore.find("tcvat_deduction_summary", 41L).getBigDecimal("inputtaxamount")));

        deduction.setValue("inputtaxamount", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("30").compareTo(DataStore.find("tcvat_deduction_summary", 41L).getBigDecimal("inputtaxamount")));
        // general projects: (tax 130 - JZJT split input tax 0) x 10% x income share 1
        BigDecimal general = DataStore.all("tcvat_income_add_temp").stream().filter(o -> "1".equals(o.getString("rowno")))
                .findFirst().get().getBigDecimal("currentamount");
        // The add-deduction row 1 gets 13, which is 130 × 10% × 1.
        assertEquals(0, new BigDecimal("13").compareTo(general));
        assertEquals("inputtaxamount", DataStore.all("tcvat_draft_edit").get(0).getString("rowcode"));

        // A negative amount is refused with its own error.
        deduction.setValue("amount", new BigDecimal("-1"), 0);
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("error: 金额不可以为负数")));
    }

    @Test
    void downDeductionRowsLoadWithoutSavingAndTheirEditIsRecordedOnTheirRow() {
        DataStore.put("tpo_tcvat_bizdef", m("id", 88L, "number", "VAT_JXDK_BQDK_11", "name", "down"));
        DataStore.put("tcvat_wait_deduct_summary", m("id", 42L, "org", m("id", 100L), "taxperiod", "2024-03", "deadline", "aysb",
                "serialno", "W1", "deductiontype", m("_entity", "tpo_tcvat_bizdef", "id", 88L), "count", 2,
                "amount", new BigDecimal("500"), "taxamount", new BigDecimal("65")));
        HostFormView deduction = open("tcvat_deduction_list");
        // The deduction list shows the bizdef number in deductiontype1 and leaves the stored
        // reference to id 88 as it is.
        assertEquals("VAT_JXDK_BQDK_11", deduction.getModel().getValue("deductiontype1", 0));
        assertEquals(88L, DataStore.find("tcvat_wait_deduct_summary", 42L).getDynamicObject("deductiontype").getLong("id"));
        // Loading the rows writes no edit records.
        assertTrue(DataStore.all("tcvat_draft_edit").isEmpty());

        deduction.setValue("amount1", new BigDecimal("400"), 0);
        assertEquals(0, new BigDecimal("400").compareTo(DataStore.find("tcvat_wait_deduct_summary", 42L).getBigDecimal("amount")));
        DynamicObject edit = DataStore.all("tcvat_draft_edit").get(0);
        assertEquals("amount", edit.getString("rowcode"));
        // The edit is recorded against wait-summary row 42, with draftid held as the string "42".
        assertEquals("42", edit.getString("draftid"));
    }

    @Test
    void waitDeductionListLoadsRowsWithoutSavingThem() {
        DataStore.put("tpo_tcvat_bizdef", m("id", 89L, "number", "VAT_JXDK_DDK_1", "name", "wait"));
        DataStore.put("tcvat_wait_deduct_summary", m("id", 43L, "org", m("id", 100L), "taxperiod", "2024-03", "deadline", "aysb",
                "serialno", "W2", "deductiontype", m("_entity", "tpo_tcvat_bizdef", "id", 89L), "count", 1,
                "amount", new BigDecimal("300"), "taxamount", new BigDecimal("39")));
        // Detail row 44 is linked to wait-summary W2 by serial number.
        DataStore.put("tcvat_wait_deduction_det", m("id", 44L, "taxaccountserialno", "W2"));
        HostFormView wait = open("tcvat_wait_deduction_list");
        assertEquals("VAT_JXDK_DDK_1", wait.getModel().getValue("deductiontype", 0));
        assertEquals(89L, DataStore.find("tcvat_wait_deduct_summary", 43L).getDynamicObject("deductiontype").getLong("id"));
        // Editing the wait list writes straight to summary row 43.
        wait.setValue("amount", new BigDecimal("250"), 0);
        assertEquals(0, new BigDecimal("250").compareTo(DataStore.find("tcvat_wait_deduct_summary", 43L).getBigDecimal("amount")));
    }

    @Test
    void negativeAdjustAsksFirstAndSubmittedDraftRefuses() {
        HostFormView pop = adjustPopOfGoods(open("tcvat_income_list"));
        // A negative total on row 0 triggers a confirmation before anything is saved.
        pop.setValue("cardtotalamount", new BigDecimal("-10"), 0);
        pop.setValue("cardtzsm", "reversal", 0);
        pop.invoke("save");
        assertEquals(List.of("save"), pop.pendingConfirms());
        // Cancel leaves the store untouched.
        pop.answerConfirm("save", MessageBoxResult.Cancel);
        assertTrue(DataStore.all("tcvat_draft_edit").isEmpty());
        pop.invoke("save");
        pop.answerConfirm("save", MessageBoxResult.Yes);
        assertEquals(0, new BigDecimal("-10").compareTo(DataStore.find("tcvat_account_summary", 11L).getBigDecimal("specialinvoiceamount")));
        // The confirmed negative total is recorded as type "1", and the total -10 replaces the
        // cell value.
        assertEquals("1", DataStore.all("tcvat_draft_edit").get(0).getString("adjusttype"));

        DynamicObject draft = DataStore.find("tcvat_query_ybnsr", 900L);
        // Status B marks the draft as submitted, which locks further adjustments.
        draft.set("billstatus", "B");
        DataStore.save(new DynamicObject[]{draft});
        // Clearing events first means the error assertion below sees only this second attempt.
        FormHost.clearEvents();
        HostFormView again = adjustPopOfGoods(open("tcvat_income_list"));
        again.setValue("cardadjustamount", new BigDecimal("5"), 1);
        again.setValue("cardtzsm", "late invoice", 1);
        again.invoke("save");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("error: 该组织数据已提交，不支持修改")));
        // The refused save leaves the single earlier edit as the only record.
        assertEquals(1, DataStore.all("tcvat_draft_edit").size());
    }
}
