/*
 * Tests for input invoice summaries. One part opens the tcvat_input_inv_dialog for a draft cell,
 * which lists tcvat_deduction_summary rows matching the cell's serial number and type, totals them
 * with per-row card adjustments, and shows a count column only for "count" cells. The other part
 * calls InputInvoiceSummaryQueryService. It reads invoices through the per-type invoice tables and
 * the shared invoice table, then adds up each invoice's active marks by consumer type. Every test
 * starts from IdentificationFixture.reset.
 */
package kd.taxc.tcvat.identification;

import static kd.taxc.tcvat.identification.IdentificationFixture.map;
import static kd.taxc.tcvat.identification.IdentificationFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.InputInvoiceSummaryQueryService;

/** J24: the input invoice summary dialog lists a draft cell's data-source rows; the marking query behind it. */
public class InputInvoiceSummaryTest {

    @BeforeEach
    public void seed() {
        IdentificationFixture.reset();
    }

    /**
     * Only the serial number and type change between calls. The type is also passed as fieldName,
     * and the cell amount is fixed at 300.
     */
    private static HostFormView open(String serialNo, String type) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_input_inv_dialog");
        for (Object[] p : new Object[][]{{"taxaccountserialno", serialNo}, {"type", type}, {"entry", "tcvat_deduction_summary"},
                {"drafttype", "tcvat_deduction_summary"}, {"id", 5001L}, {"fieldName", type}, {"amount", new BigDecimal("300")},
                {"cellName", "1"}, {"description", "Input tax"}, {"orgid", "100"}}) {
            parameter.setCustomParam((String) p[0], p[1]);
        }
        return FormHost.open(parameter);
    }

    @Test
    public void dialogListsTheCellsSourceRowsAndItsAdjustmentCard() {
        // Three rows for TA1 (two "amount" rows of 200 and 100, one "count" row) and one "amount"
        // row for TA2.
        for (Object[] r : new Object[][]{{1L, "TA1", "amount", "200"}, {2L, "TA1", "amount", "100"}, {3L, "TA1", "count", "2"}, {4L, "TA2", "amount", "9"}}) {
            DataStore.put("tcvat_deduction_summary", map("id", r[0], "taxaccountserialno", r[1], "type", r[2], "org", ref("bos_org", 100),
                    "skssqq", DateUtils.stringToDate("2024-05-01"), "bizname", "Row " + r[0], "amount", new BigDecimal((String) r[3])));
        }
        HostFormView dialog = open("TA1", "amount");
        // Only rows that match both serial number and type are listed: the 200 and 100 rows. They
        // keep their seeded order, so row 2 is at index 1.
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals("Row 2", dialog.getModel().getValue("bizname", 1));
        assertFalse(dialog.isVisible("count"));
        // The adjusted total starts at 300 and rises to 320 once a card adjustment of 20 is
        // entered on a row.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) dialog.getModel().getValue("adjustsumamount")));
        dialog.setValue("cardadjustamount", new BigDecimal("20"), 1);
        assertEquals(0, new BigDecimal("320").compareTo((BigDecimal) dialog.getModel().getValue("adjustsumamount")));
        HostFormView count = open("TA1", "count");
        assertEquals(1, count.getModel().getEntryRowCount("entryentity"));
        assertTrue(count.isVisible("count"));
        // An unknown serial number lists nothing instead of failing.
        assertEquals(0, open("TA9", "amount").getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void markingQueryReadsTheInvoicesOwnFieldsAndAddsTheSignedAmounts() {
        // Only SN1 and SN2 have rows in a per-type invoice table, so SN3 never appears in the
        // query result.
        DataStore.put("rim_inv_special", map("id", 1L, "serial_no", "SN1", "invoice_type", ref("bd_invoicetype", 4001), "tax_org", ref("bos_org", 100)));
        DataStore.put("rim_inv_toll", map("id", 2L, "serial_no", "SN2", "invoice_type", ref("bd_invoicetype", 1501), "tax_org", ref("bos_org", 100)));
        // Columns: serial no, invoice type id, invoice code, invoice number, tax amount, delete
        // flag.
        String[][] invoices = {{"SN1", "4001", "044001", "A0001", "130", "1"}, {"SN2", "1501", "144001", "T0001", "9", "1"}, {"SN3", "4001", "044001", "A0003", "50", "1"}};
        long id = 11;
        for (String[] i : invoices) {
            // Ids run 11, 12, 13, one per invoice.
            DataStore.put("rim_invoice", map("id", id++, "serial_no", i[0], "delete", i[5], "tax_org", ref("bos_org", 100),
                    "invoice_type", ref("bd_invoicetype", Long.parseLong(i[1])), "invoice_code", i[2], "invoice_no", i[3],
                    "tax_period", DateUtils.stringToDate("2024-05-01"), "total_tax_amount", new BigDecimal(i[4]),
                    "effective_tax_amount", new BigDecimal(i[4])));
        }
        // Two active marks on A0001 with different consumer types: 30 under "4" and 50 under "5".
        DataStore.put("tcvat_input_invoice_sign", map("id", 21L, "invoicepkid", "044001A0001", "type", "0", "signtype", "1",
                "signstatus", "1", "consumertype", "4", "currentsigntaxamount", new BigDecimal("30")));
        DataStore.put("tcvat_input_invoice_sign", map("id", 22L, "invoicepkid", "044001A0001", "type", "0", "signtype", "1",
                "signstatus", "1", "consumertype", "5", "currentsigntaxamount", new BigDecimal("50")));
        // Builds the common filter from the report's org filter (org 100).
        List<QFilter> common = InputInvoiceSummaryQueryService.getFilterListByField(Collections.singletonList(new FilterItemInfo("orgs.id", "100", "=")));
        DataSet data = InputInvoiceSummaryQueryService.collectDateSet(common, new ArrayList<>(), "test");
        // The result has a fixed set of 22 columns.
        assertEquals(22, data.getRowMeta().getFieldNames().length);
        List<String> rows = new ArrayList<>();
        for (Row row : data) {
            rows.add(row.getString("invoiceno") + ":" + row.getString("invoicetype") + ":" + row.getBigDecimal("signedtaxamount")
                    + "/" + row.getBigDecimal("avaliabletaxamount") + ":" + row.getBigDecimal("refundabletaxamount")
                    + "/" + row.getBigDecimal("undistinguishtaxamount"));
        }
        Collections.sort(rows);
        // For A0001, signed = 30 + 50 = 80 and available = 130 − 80 = 50. The 30 under consumer
        // type "4" shows as refundable and the 50 under "5" as undistinguished. T0001 has no
        // marks, so its full 9 stays available. Invoice types are shown by number, not id.
        assertEquals(Arrays.asList("A0001:4:80.00/50.00:30.00/50.00", "T0001:15:0.00/9.00:0.00/0.00"), rows);
    }
}
