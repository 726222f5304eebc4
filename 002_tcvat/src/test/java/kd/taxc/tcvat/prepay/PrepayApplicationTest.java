/*
 * Covers the prepay application bill end to end. seed stores project 11 with the yhs flag at ratio
 * 0.05, two output invoices with prepay status 20 and 30, and received special invoice R1 with
 * 1090 deductible. Each test opens the form through a licence refusal and fills it by choosing the
 * orgs, which pulls sales, deduction and contract data from the project. Tests then check the
 * computed amounts, the save refusals, how the invoice's remaining and total deduction move
 * between saves, and the prepay status written back to sales invoices. A final test calls the rate
 * and message helpers of PrepayApplicationService directly.
 */
package kd.taxc.tcvat.prepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/** J27: prepay applications: sales and subcontract deduction pulled from the project, prepaid VAT, save. */
public class PrepayApplicationTest {

    /**
     * The same id ties invoice-type record number "4" to the invoice_type of R1, so R1 is found as
     * that type of invoice.
     */
    private static final long SPECIAL = 961639304377984000L;

    @BeforeEach
    public void seed() {
        PrepayFixture.seed();
        Map<String, Object> project = PrepayFixture.project(11L, "P01", "VAT_YJXMLX_001", "normal");
        project.put("yhs", true);
        project.put("yhsratio", new BigDecimal("0.05"));
        DataStore.put("tcvat_prepay_project_info", project);
        DataStore.put("bd_invoicetype", Map.of("id", SPECIAL, "number", "4"));
        DataStore.put("sim_vatinvoice_output_sig", Map.of("id", 501L, "project", 11L, "invoiceno", "S1", "invoicestatus", "0",
                "advancepaymentstatus", "20", "totalamount", new BigDecimal("2180")));
        // Invoice S2 already has status 30 and is expected to be left out of the sales entry; only
        // S1 with 2180 is counted.
        DataStore.put("sim_vatinvoice_output_sig", Map.of("id", 502L, "project", 11L, "invoiceno", "S2", "invoicestatus", "0",
                "advancepaymentstatus", "30", "totalamount", new BigDecimal("999")));
        // The received invoice R1 is tied to project 11 here, and to its special-invoice details
        // through the same serial_no.
        DataStore.put("rim_invoice", Map.of("id", 601L, "serial_no", "R1", "project", 11L));
        DataStore.put("rim_inv_special", Map.of("id", 701L, "serial_no", "R1", "invoice_type", Map.of("id", SPECIAL),
                "split", "true", "invoice_status", "0", "total_amount", new BigDecimal("1090"),
                "avail_deduct", new BigDecimal("1090"), "remain_deduct", new BigDecimal("1090")));
    }

    /** The licence refuses on opening; choosing the tax org again finds the project and fills the application. */
    private static HostFormView openBehindTheLicence() {
        HostFormView form = FormHost.open("tcvat_prepay_application");
        assertTrue(PrepayFixture.shown("未获得应用许可"), FormHost.events().toString());
        form.setValue("org", 100L);
        // Setting the org first and then the tax org triggers the fill, after the licence refusal
        // at open.
        form.setValue("taxorg", 200L);
        return form;
    }

    @Test
    public void applicationComputesPrepaidVatAndConsumesTheDeduction() {
        DataStore.put("tcvat_base_contract_info", Map.of("id", 31L, "amount", new BigDecimal("8000")));
        // The contract reference sits beside the head fields, and its amount of 8000 is expected
        // in the amount field.
        DataStore.put("tcvat_cross_tax_report", Map.of("id", 71L, "baseproject", Map.of("id", 11L), "checkno", "KQ-9",
                "datestart", "2020-01-01", "dateend", "2099-12-31", "contractno", Map.of("id", 31L))); // a contract line given beside the head's fields
        HostFormView form = openBehindTheLicence();
        assertEquals(0, new BigDecimal("8000").compareTo((BigDecimal) form.getModel().getValue("amount")));
        assertEquals(1, form.getModel().getEntryEntity("salesentry").size());
        assertEquals(0, new BigDecimal("2180").compareTo((BigDecimal) form.getModel().getValue("salesamount")));
        assertEquals(0, new BigDecimal("1090").compareTo((BigDecimal) form.getModel().getValue("deductionamount")));
        // assertEquals rather than compareTo, so the two-decimal scale of 20.00 is part of the
        // expectation.
        assertEquals(new BigDecimal("20.00"), form.getModel().getValue("zzsprepay"));
        // Row 0 of the tax entry shows the yhs ratio 0.05 as the percent string "0.05%".
        assertEquals("0.05%", form.getModel().getValue("rate", 0));
        form.setValue("salesamount", new BigDecimal("1"));
        assertTrue(PrepayFixture.shown("本次应税销售额与销售额明细的合计值不一致"));
        // A sales amount that disagrees with the total of the sales rows is reverted to 2180 after
        // the message.
        assertEquals(0, new BigDecimal("2180").compareTo((BigDecimal) form.getModel().getValue("salesamount")));
        assertTrue(form.invoke("save").isSuccess());
        DynamicObject invoice = DataStore.find("rim_inv_special", 701L);
        // Saving consumes all of R1: remaining deduction 1090 → 0 and total deducted 0 → 1090.
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getBigDecimal("remain_deduct")));
        assertEquals(0, new BigDecimal("1090").compareTo(invoice.getBigDecimal("total_deduct")));
        // The counted sales invoice moves from prepay status 20 to 30 once the application is
        // saved.
        assertEquals("30", DataStore.find("sim_vatinvoice", 501L).getString("advancepaymentstatus"));
    }

    @Test
    public void saveRefusesZeroSalesPartMonthsAndDeclaredPeriods() {
        HostFormView form = openBehindTheLicence();
        form.setValue("startdate", DateUtils.stringToDate("2026-11-01"));
        form.setValue("enddate", DateUtils.stringToDate("2026-11-30"));
        form.getModel().deleteEntryData("salesentry");
        form.setValue("salesamount", BigDecimal.ZERO);
        // A VAT declaration of the tax org for November at billstatus B means that period has
        // already been submitted.
        DataStore.put("tcvat_nsrxx", new HashMap<>(Map.of("id", 91L, "org", PrepayFixture.ref(200L), "type", "zzsybnsr",
                "skssqq", DateUtils.stringToDate("2026-11-01"), "skssqz", DateUtils.stringToDate("2026-11-30"), "billstatus", "B")));
        OperationResult result = form.invoke("save");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("本次应税销售额为0"), result.getMessage());
        // Both refusals come back together in one save result, so the checks run without stopping
        // at the first failure.
        assertTrue(result.getMessage().contains("增值税申报表已处于提交审核及其之后的节点"), result.getMessage());
        // Set on the data entity, not through setValue, to leave a half-month period on the bill.
        // Save then refuses it as not a whole month.
        form.getModel().getDataEntity().set("enddate", DateUtils.stringToDate("2026-11-15"));
        assertTrue(form.invoke("save").getMessage().contains("所属税期起/止必须为整月"));
    }

    @Test
    public void loweringTheDeductionOfASavedApplicationGivesTheRestBack() {
        HostFormView form = openBehindTheLicence();
        form.setValue("billno", "YJSQ-T1");
        assertTrue(form.invoke("save").isSuccess());
        Object pk = form.getModel().getDataEntity().getPkValue();
        HostFormView saved = FormHost.openBill("tcvat_prepay_application", pk);
        // After reopening, row 0 offers the full 1090 of R1 as available.
        assertEquals(0, new BigDecimal("1090").compareTo((BigDecimal) saved.getModel().getValue("davaildeduct", 0)));
        saved.setValue("dcurrentdeduct", new BigDecimal("500"), 0);
        assertTrue(saved.invoke("save").isSuccess());
        DynamicObject invoice = DataStore.find("rim_inv_special", 701L);
        // Lowering the deduction to 500 gives back the difference: remaining 1090 − 500 = 590, and
        // total deducted 500.
        assertEquals(0, new BigDecimal("590").compareTo(invoice.getBigDecimal("remain_deduct")));
        assertEquals(0, new BigDecimal("500").compareTo(invoice.getBigDecimal("total_deduct")));
        saved.setValue("dcurrentdeduct", new BigDecimal("1200"), 0);
        // 1200 is more than the 1090 available, which would make the remaining deduction negative,
        // so save is refused.
        assertTrue(saved.invoke("save").getMessage().contains("剩余扣除额不能为负数"));
    }

    @Test
    public void aSaveRefusedForAnInvoiceUsedElsewhereLeavesTheSalesInvoicesUnmarked() {
        HostFormView form = openBehindTheLicence();
        // R1 is replaced after the form was filled, so its available amount drops to 100 and no
        // longer matches what the form holds.
        DataStore.put("rim_inv_special", Map.of("id", 701L, "serial_no", "R1", "invoice_type", Map.of("id", SPECIAL),
                "split", "true", "invoice_status", "0", "total_amount", new BigDecimal("1090"),
                "avail_deduct", new BigDecimal("100"), "remain_deduct", new BigDecimal("100")));
        OperationResult result = form.invoke("save");
        assertTrue(result.getMessage().contains("分包发票剩余扣除额发生变化"), result.getMessage());
        // The refused save leaves the sales invoice at status 20.
        assertEquals("20", DataStore.find("sim_vatinvoice", 501L).getString("advancepaymentstatus"));
    }

    @Test
    public void savingTwoApplicationsInOneOperationMarksTheSalesInvoicesOfBoth() {
        DynamicObject first = openBehindTheLicence().getModel().getDataEntity(true);
        DataStore.put("sim_vatinvoice_output_sig", Map.of("id", 503L, "project", 11L, "invoiceno", "S3", "invoicestatus", "0",
                "advancepaymentstatus", "20", "totalamount", new BigDecimal("2180")));
        DynamicObject second = openBehindTheLicence().getModel().getDataEntity(true);
        // The second bill drops its deduction rows, so the two do not both claim R1's 1090 in one
        // operation.
        second.getDynamicObjectCollection("deductentry").clear();
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcvat_prepay_application",
                new DynamicObject[]{first, second}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("30", DataStore.find("sim_vatinvoice", 501L).getString("advancepaymentstatus"));
        assertEquals("30", DataStore.find("sim_vatinvoice", 503L).getString("advancepaymentstatus"));
    }

    @Test
    public void removedDeductionInvoiceCanBePickedAgainInTheDeductionDialog() {
        HostFormView form = openBehindTheLicence();
        form.getModel().deleteEntryRow("deductentry", 0);
        form.invoke("adddeduct");
        HostFormView dialog = form.lastShown();
        assertEquals("tcvat_prepay_deduct_det", dialog.getFormId());
        // With row 0 removed, R1 is offered again as the dialog's single row.
        assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size());
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0);
        dialog.clickButton("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(701L, form.getModel().getValue("dinvoiceid", 0));
        // Confirming the dialog closes it, puts invoice 701 back in row 0 and restores the
        // deduction total of 1090.
        assertEquals(0, new BigDecimal("1090").compareTo((BigDecimal) form.getModel().getValue("deductionamount")));
    }

    @Test
    public void ratesAndAmountChecks() {
        // The percent string is divided down to a fraction, and the expected scale of four digits
        // is checked as well; an empty string gives zero.
        assertEquals(new BigDecimal("0.0150"), PrepayApplicationService.getRateAmount("1.50%"));
        assertEquals(BigDecimal.ZERO, PrepayApplicationService.getRateAmount(""));
        assertEquals(null, PrepayApplicationService.validMessage("sales", BigDecimal.ONE, BigDecimal.ONE));
        // A negative deduction yields a message saying the amount is below zero (小于0), while valid
        // sales amounts give null.
        assertTrue(PrepayApplicationService.validMessage("deduct", new BigDecimal("-1"), BigDecimal.ZERO).contains("小于0"));
        assertEquals(List.of(), PrepayApplicationService.getExistData(0L));
    }
}
