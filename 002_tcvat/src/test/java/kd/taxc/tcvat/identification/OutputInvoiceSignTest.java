/*
 * Exercises output-invoice marking against seeded store data: clearing project marks on the
 * output-sign list, marking items with a JZJT product by rule, by hand through the report and
 * through the list service, undoing marks, and choosing a product's tax org. Each test starts from
 * seed, which resets the fixture and then stores product 61 for org 100, three sales invoices with
 * taxed items, and one existing sign on item 7021 that has no product. Results are checked through
 * the prompts shown and through signs, which reduces every stored sign row to item:sign:product so
 * one string compares the whole sign table.
 */
package kd.taxc.tcvat.identification;

import static kd.taxc.tcvat.identification.IdentificationFixture.all;
import static kd.taxc.tcvat.identification.IdentificationFixture.list;
import static kd.taxc.tcvat.identification.IdentificationFixture.map;
import static kd.taxc.tcvat.identification.IdentificationFixture.ref;
import static kd.taxc.tcvat.identification.IdentificationFixture.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.report.ReportList;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignListService;

/** J23: output invoices: project marks on the output sign list, JZJT marking by rule, by hand and undone. */
public class OutputInvoiceSignTest {

    @BeforeEach
    public void seed() {
        // Reset comes first so rows put by an earlier test never leak into this test's counts and
        // sign strings.
        IdentificationFixture.reset();
        DataStore.put("tcvat_jzjt_product", map("id", 61L, "number", "JP01", "name", "Software", "orgid", ref("bos_org", 100)));
        // Invoice 701 carries two items, 7011 and 7012, so marking it writes two sign rows; 703 is
        // issued in July and so lies outside the May to June period the automatic marking uses.
        invoice(701L, "S0001", "0", "2024-05-10", 7011L, "13", 7012L, "6");
        invoice(702L, "S0002", "3", "2024-05-20", 7021L, "26");
        invoice(703L, "S0003", "0", "2024-07-02", 7031L, "5");
        // Item 7021 of invoice 702 is already signed with no product; this is why invoice 702
        // counts as a failure in the marking tests and still reads 7021:1:0 afterwards.
        DataStore.put("tcvat_output_invoice_sign", map("id", 91L, "subinvoiceid", 7021L, "maininvoiceid", 702L,
                "invoiceno", "S0002", "jzjtsign", "1", "signedtax", new BigDecimal("26")));
    }

    /**
     * Items come as pairs of item id and tax text; an odd count makes the last pass write past the
     * end of rows and throw, and tax text that is not a number makes the BigDecimal constructor
     * throw.
     */
    private static void invoice(long id, String no, String status, String issued, Object... items) {
        Object[] rows = new Object[items.length / 2];
        for (int i = 0; i < items.length; i += 2) {
            // For 7011L, "13", 7012L, "6" the pairs land at rows[0] and rows[1], giving two items
            // with tax 13 and 6.
            rows[i / 2] = map("id", items[i], "tax", new BigDecimal((String) items[i + 1]));
        }
        DataStore.put("sim_vatinvoice", map("id", id, "invoiceno", no, "taxorg", ref("bos_org", 100), "invoicestatus", status,
                "issuetime", DateUtils.stringToDate(issued), "items", Arrays.asList(rows)));
    }

    /**
     * A sign with no product shows 0 as its product id, so 7021:1:0 means signed with no product;
     * sorting makes the string independent of the store's order.
     */
    private static String signs() {
        return all("tcvat_output_invoice_sign").stream().map(o -> o.getLong("subinvoiceid") + ":" + o.getString("jzjtsign")
                + ":" + o.getLong("jzjtproduct.id")).sorted().collect(Collectors.toList()).toString();
    }

    /**
     * Project marks are cleared only from selected rows that have a project; rows without one are
     * counted as failures rather than refusing the whole action.
     */
    @Test
    public void cancellingProjectMarksClearsMarkedRowsAndCountsTheOthers() {
        DataStore.put("tcvat_prepay_project_info", map("id", 11L, "number", "P01", "name", "Tower"));
        // Only 801 carries a project; 802 has none and 803 has status 2, which keeps it off the
        // list.
        DataStore.put("sim_vatinvoice_output_sig", map("id", 801L, "orgid", 100L, "invoicestatus", "0", "project", ref("tcvat_prepay_project_info", 11)));
        DataStore.put("sim_vatinvoice_output_sig", map("id", 802L, "orgid", 100L, "invoicestatus", "3"));
        DataStore.put("sim_vatinvoice_output_sig", map("id", 803L, "orgid", 100L, "invoicestatus", "2"));
        HostListView view = (HostListView) FormHost.open(list("sim_vatinvoice_output_sig", "bos_list"));
        // the output-sign list is a view of the sales invoices: the seeded ones show too, the voided 803 does not
        assertEquals("[701, 702, 703, 801, 802]", view.rows().stream().map(o -> o.getPkValue().toString()).sorted()
                .collect(Collectors.toList()).toString());
        // Without a selection the button only shows a prompt asking for rows and changes nothing.
        view.clickItem("toolbarap", "cancelsignbtn", "cancelsignbtn");
        assertTrue(shown("请先选择需要取消标识的数据行"));
        view.selectByPk(801L, 802L);
        // 801 is cleared and 802 fails because it has nothing to clear, giving one success and one
        // failure.
        view.clickItem("toolbarap", "cancelsignbtn", "cancelsignbtn");
        assertTrue(shown("取消成功1行,取消失败1行"));
        // The cleared project reads back as id 0.
        assertEquals(0L, DataStore.find("sim_vatinvoice_output_sig", 801L).getLong("project"));
    }

    /**
     * Automatic marking runs the org's enabled rule, whose entry names the sales-invoice data
     * source, and gives every item of each matching invoice the rule's product.
     */
    @Test
    public void automaticMarkingTakesTheRulesInvoicesOfThePeriod() {
        DataStore.put("tctb_custom_datasource", map("id", 903L, "name", "sim_vatinvoice"));
        // Rule 81 is enabled for org 100, links product 61 and selects from data source 903, which
        // carries the sales-invoice entity's name.
        DataStore.put("tcvat_rule_outputproject", map("id", 81L, "number", "XR1", "name", "Software sales", "org", ref("bos_org", 100),
                "enable", "1", "jzjtcp", ref("tcvat_jzjt_product", 61), "entryentity", Arrays.asList(map("table", ref("tctb_custom_datasource", 903)))));
        HostFormView report = FormHost.open("tcvat_output_jzjt_sign");
        report.clickItem("toolbarap", "autosign", "autosign");
        HostFormView dialog = report.lastShown();
        dialog.setValue("org", 100L);
        dialog.setValue("startdate", DateUtils.stringToDate("2024-03-01"));
        // March 1 to June 30 spans four months, over the two-month limit, so OK is refused.
        dialog.setValue("enddate", DateUtils.stringToDate("2024-06-30"));
        dialog.clickButton("btnok");
        assertTrue(shown("开票期间不能超过两个月"));
        // With May 1 to June 30 the period holds 701 and 702 but not July's 703; 701 is marked and
        // 702 fails on its already signed item.
        dialog.setValue("startdate", DateUtils.stringToDate("2024-05-01"));
        dialog.clickButton("btnok");
        assertTrue(shown("成功1条，失败1条"));
        // Both items of 701 get product 61 while 7021 keeps its earlier sign without a product.
        assertEquals("[7011:1:61, 7012:1:61, 7021:1:0]", signs());
    }

    /**
     * Calls the list service directly: the map sends each selected item id to its invoice id, and
     * the result comes back as a form parameter whose title counts invoices.
     */
    @Test
    public void markingByHandSkipsSignedItemsAndUndoingNeedsSignedOnes() {
        OuputInvoiceJzjtSignListService service = new OuputInvoiceJzjtSignListService();
        Map<Long, Long> selected = new HashMap<>(Map.of(7011L, 701L, 7021L, 702L));
        // Only 7011 of invoice 701 is selected, yet both 7011 and 7012 are signed below, so
        // marking covers the whole invoice; 702 fails because 7021 is already signed.
        FormShowParameter message = service.getSignFormShowParameter(selected, DataStore.find("tcvat_jzjt_product", 61L));
        assertEquals("成功1条，失败1条", message.getCustomParam("title"));
        assertEquals("[7011:1:61, 7012:1:61, 7021:1:0]", signs());
        // Undoing 7011 succeeds because the step above signed it; 703's item was never signed, so
        // it fails and its invoice number S0003 is named in errorMsg.
        message = service.getUndosignFormShowParameter(new HashMap<>(Map.of(7011L, 701L, 7031L, 703L)));
        assertEquals("成功1条，失败1条", message.getCustomParam("title"));
        assertTrue(((String) message.getCustomParam("errorMsg")).contains("S0003"));
        // Undo sets the sign of both items of 701 to a blank but leaves product 61 on them.
        assertEquals("[7011: :61, 7012: :61, 7021:1:0]", signs());
    }

    /**
     * Once any item of an invoice is signed, the whole invoice is a single failure and its
     * unsigned items gain no sign.
     */
    @Test
    public void markingByHandLeavesAnInvoiceWithASignedItemUntouched() {
        // Signs 7012 beforehand, so invoice 701 already has one signed item.
        DataStore.put("tcvat_output_invoice_sign", map("id", 92L, "subinvoiceid", 7012L, "maininvoiceid", 701L,
                "invoiceno", "S0001", "jzjtsign", "1", "signedtax", new BigDecimal("6")));
        FormShowParameter message = new OuputInvoiceJzjtSignListService().getSignFormShowParameter(
                new HashMap<>(Map.of(7011L, 701L, 7012L, 701L)), DataStore.find("tcvat_jzjt_product", 61L));
        // Two selected items of one invoice count once: zero successes, one failure, and 7011 gets
        // no row.
        assertEquals("成功0条，失败1条", message.getCustomParam("title"));
        assertEquals("[7012:1:0, 7021:1:0]", signs());
    }

    /**
     * Choosing a product's tax org must name an enabled taxpayer; for an accepted org the form
     * fills the JZJT project and end date from that org's audited filing.
     */
    @Test
    public void productTakesTheChosenTaxpayersFilingAndRefusesOtherOrgs() {
        DataStore.put("bos_org", map("id", 101L, "name", "Org B", "number", "B", "enable", "1"));
        DataStore.put("bos_org", map("id", 100L, "name", "Org A", "number", "A", "enable", "1"));
        DataStore.put("tctb_tax_main", map("id", 1L, "orgid", ref("bos_org", 100), "enable", "1", "istaxpayer", "1"));
        // Org 101 has a tax main record, but it is not a taxpayer, so it is refused below.
        DataStore.put("tctb_tax_main", map("id", 2L, "orgid", ref("bos_org", 101), "enable", "1", "istaxpayer", "0"));
        DataStore.put("tpo_tcvat_bizdef_entity", map("id", 301L, "number", "jmxmmc_jzjt_1", "name", "Returned products"));
        // Filing for org 100 with status C, valid to 2027-12-31; its jmxmmc points at entity 301.
        DataStore.put("tcvat_jzjt_filing", map("id", 1L, "org", 100L, "jmxmmc", 301L, "bayxqq", DateUtils.stringToDate("2024-01-01"),
                "bayxqz", DateUtils.stringToDate("2027-12-31"), "billstatus", "C"));
        HostFormView product = FormHost.open("tcvat_jzjt_product");
        product.setValue("orgid", 101L);
        assertTrue(shown("请检查所选“税务组织”是否是已审核的可用纳税主体"));
        // The refused org is not kept: the field is left empty.
        assertEquals(null, product.getModel().getValue("orgid"));
        // Org 100 passes, so jzjtproject takes entity 301 from the filing and enddate takes its
        // bayxqz.
        product.setValue("orgid", 100L);
        assertEquals("jmxmmc_jzjt_1", ((kd.bos.dataentity.entity.DynamicObject) product.getModel().getValue("jzjtproject")).getString("number"));
        assertEquals(DateUtils.stringToDate("2027-12-31"), product.getModel().getValue("enddate"));
    }

    /**
     * The report lists items, not invoices: 701 gives two rows and 702 and 703 one each, four in
     * all.
     */
    @Test
    public void reportListsTheTaxpayersItemsAndSignsTheSelectedOnesByHand() {
        DataStore.put("bos_org", map("id", 100L, "name", "Org A", "number", "A", "enable", "1"));
        DataStore.put("tctb_tax_main", map("id", 1L, "orgid", ref("bos_org", 100), "enable", "1", "istaxpayer", "1",
                "categoryentryentity", Arrays.asList(map("taxtype", ref("bd_taxcategory", 1), "taxpayertype", "ybnsr"))));
        // Product 61 is stored again, now with enable 1 and status C added to the fields seeded
        // before.
        DataStore.put("tcvat_jzjt_product", map("id", 61L, "number", "JP01", "name", "Software", "orgid", ref("bos_org", 100),
                "enable", "1", "status", "C"));
        HostFormView report = FormHost.open("tcvat_output_jzjt_sign");
        ReportList list = report.getControl("reportlistap");
        list.search();
        assertEquals(4, list.getRowCount());
        // Signing with no row selected only prompts for a selection.
        report.clickItem("toolbarap", "sign", "sign");
        assertTrue(shown("请选择数据"));
        list.selectRows(new int[]{3, 4}, 3);
        report.clickItem("toolbarap", "sign", "sign");
        HostFormView dialog = report.lastShown();
        dialog.setValue("jzjtproduct", 61L);
        // The outcome matches the direct service call: all of 701 gets product 61 and 7021 keeps
        // its earlier sign.
        dialog.clickButton("btnok");
        assertTrue(shown("手工标识成功"));
        assertEquals("[7011:1:61, 7012:1:61, 7021:1:0]", signs());
    }

    /**
     * The project picker lists only the org's open projects, and the row picked and returned to
     * the list is stored on the selected invoice.
     */
    @Test
    public void collectingToAProjectOffersTheOrgsOpenProjectsAndStoresThePick() {
        DataStore.put("tcvat_prepay_project_info", map("id", 11L, "number", "P01", "name", "Tower", "taxorg", 100L, "projectstatus", "open"));
        // Project 12 is closed, so only 11 is offered below.
        DataStore.put("tcvat_prepay_project_info", map("id", 12L, "number", "P02", "name", "Old", "taxorg", 100L, "projectstatus", "close"));
        DataStore.put("sim_vatinvoice_output_sig", map("id", 802L, "orgid", 100L, "invoicestatus", "3"));
        HostListView view = (HostListView) FormHost.open(list("sim_vatinvoice_output_sig", "bos_list"));
        view.selectByPk(802L);
        view.clickItem("toolbarap", "projectsignbtn", "projectsignbtn");
        HostListView projects = (HostListView) view.lastShown();
        assertEquals("[11]", projects.rows().stream().map(o -> o.getPkValue().toString()).collect(Collectors.toList()).toString());
        projects.selectRows(0);
        // Returning the selection and then closing the picker hands the pick back to the list; the
        // store is checked after both steps.
        projects.returnDataToParent(projects.getSelectedRows());
        projects.close();
        assertTrue(shown("操作成功"));
        assertEquals(11L, DataStore.find("sim_vatinvoice_output_sig", 802L).getLong("project"));
    }
}
