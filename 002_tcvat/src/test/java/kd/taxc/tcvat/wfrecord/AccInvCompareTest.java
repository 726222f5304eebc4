package kd.taxc.tcvat.wfrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.tcvat.business.service.wfrecord.TcvatWfRecordService;
import kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareResultDto;

class AccInvCompareTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bastax_taxorg", Map.of("id", 1L, "org", Map.of("id", 100L), "status", "1"));
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("id", 100L), "enable", "1", "istaxpayer", "1"));
        DataStore.put("tctb_tax_change_record", Map.of("id", 11L, "maintableid", 10L, "taxtype", "zzs", "enable", "1",
                "taxstartdate", "2020-01-01", "deadLine", "aysb"));
        DataStore.put("tdm_writeoff_type", Map.of("id", 70L, "name", "Sales"));
        // one record matched this period, one invoice of last period matched this period
        DataStore.put("tdm_writeoff_record", Map.of("id", 80L, "taxorg", 100L, "writeofftypeid", Map.of("_entity", "tdm_writeoff_type", "id", 70L),
                "createtime", "2026-11-05", "entry", List.of(
                        Map.of("billid", 901L, "assbillid", 902L, "pzjzdate", "2026-10-10", "invoicedate", "2026-10-08", "je", new BigDecimal("100"), "curwfdata", new BigDecimal("100")),
                        Map.of("billid", 903L, "assbillid", 904L, "pzjzdate", "2026-10-20", "invoicedate", "2026-09-28", "je", new BigDecimal("40"), "curwfdata", new BigDecimal("40"), "nowriteoff", new BigDecimal("40")),
                        Map.of("billid", 905L, "assbillid", 0L, "pzjzdate", "2026-10-20", "invoicedate", "2026-10-20", "je", new BigDecimal("7")))));
        // vouchers of the period: one not written off, one partly written off (record above), one of another month
        DataStore.put("tdm_recording_voucher_new", Map.of("id", 903L, "org", 100L, "voucherdate", "2026-10-20", "vouchercode", "V-3",
                "debitlocalcurrency", new BigDecimal("0"), "creditlocalcurrency", new BigDecimal("40"), "writeoff", new BigDecimal("40")));
        // V-6 has nothing written off, so it is expected in entry3 with nowriteoff 250. V-3 has 40
        // of 40 written off and is not expected there.
        DataStore.put("tdm_recording_voucher_new", Map.of("id", 906L, "org", 100L, "voucherdate", "2026-10-25", "vouchercode", "V-6",
                "debitlocalcurrency", new BigDecimal("0"), "creditlocalcurrency", new BigDecimal("250"), "writeoff", new BigDecimal("0")));
        // V-7 is dated in November, outside the October range, so it is expected in neither the
        // voucher list nor the manual query.
        DataStore.put("tdm_recording_voucher_new", Map.of("id", 907L, "org", 100L, "voucherdate", "2026-11-02", "vouchercode", "V-7",
                "creditlocalcurrency", new BigDecimal("99")));
        // Nothing is written off on this line, so all 500 is expected as not written off in
        // entry4.
        DataStore.put("sim_vatinvoice", Map.of("id", 950L, "taxorg", 100L, "issuetime", "2026-10-12", "invoiceno", "0001",
                "items", List.of(Map.of("amount", new BigDecimal("500"), "writeoffamt", new BigDecimal("0")))));
    }

    @Test
    void compareRefusedOnTheFormThenComputedBehindTheLicence() {
        HostFormView view = FormHost.open("tcvat_acc_inv_comp");
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        view.setValue("startdate", DataStore.toDate("2026-10-01"));
        view.setValue("enddate", DataStore.toDate("2026-10-31"));
        view.setValue("writeofftypeid", 70L);
        // The form is expected to report an error, so the same inputs are checked by calling the
        // service directly.
        view.invoke("generate");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("error:")));

        AccInvCompareResultDto dto = new AccInvCompareResultDto();
        dto.setOrgId(100L);
        dto.setStartDate(DataStore.toDate("2026-10-01"));
        dto.setEndDate(DataStore.toDate("2026-10-31"));
        dto.setWriteoffTypeId(70L);
        // This write-off window must contain the record's createtime, 2026-11-05, for its entries
        // to count.
        dto.setWfStartDate(DataStore.toDate("2026-11-01"));
        dto.setWfEndDate(DataStore.toDate("2026-11-30"));
        AccInvCompareResultDto result = new TcvatWfRecordService().generateResult(dto);
        assertEquals(1, result.getEntry().size());
        assertEquals(901L, result.getEntry().get(0).getLong("billid"));
        assertEquals(1, result.getEntry1().size());
        assertEquals(903L, result.getEntry1().get(0).getLong("billid"));
        assertTrue(result.getEntry2().isEmpty());
        DynamicObjectCollection vouchers = result.getEntry3();
        assertEquals(1, vouchers.size());
        assertEquals("V-6", vouchers.get(0).getString("kjpzh"));
        assertEquals(0, new BigDecimal("250").compareTo(vouchers.get(0).getBigDecimal("nowriteoff")));
        assertEquals(1, result.getEntry4().size());
        assertEquals(0, new BigDecimal("500").compareTo(result.getEntry4().get(0).getBigDecimal("nowriteoff")));
    }

    @Test
    void manualWriteOffNeedsAnOrgAndFiltersAndFillsRowsForTheWriteOffForm() {
        HostFormView view = FormHost.open("tcvat_wf_manual");
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        // Querying without an org must fail and show the prompt for a tax organisation.
        view.setValue("org", null);
        assertTrue(!view.invoke("query").isSuccess());
        assertTrue(FormHost.events().contains("[tcvat_wf_manual] error: 请选择查询的税务组织"));
        view.setValue("org", 100L);
        // The first plugin is cast to the write-off extension, so the order of the form's plugins
        // matters here.
        IWfManualExtService ext = (IWfManualExtService) view.getPlugins().get(0);
        List<QFilter> filters = new ArrayList<>();
        Map<String, Object> page = new HashMap<>();
        page.put("model", view.getModel());
        ext.addBillFilter("entry_b", "sim_vatinvoice", filters, page);
        assertEquals(2, filters.size());
        assertEquals("taxorg", filters.get(0).getProperty());
        // je_a takes the debit amount when one is set and otherwise the credit amount: row 0 gives
        // 12 and row 1 gives 30.
        TableValueSetter rows = new TableValueSetter("debitlocalcurrency_a", "creditlocalcurrency_a", "je_a");
        rows.addRow(new BigDecimal("12"), null, null);
        rows.addRow(null, new BigDecimal("30"), null);
        ext.dealFieldsValueByBiz(rows, "entry_a");
        assertEquals(new BigDecimal("12"), rows.get("je_a", 0));
        assertEquals(new BigDecimal("30"), rows.get("je_a", 1));
        // the query lists the period's vouchers and invoice lines with the amounts the hooks compute
        view.setValue("startdate", DataStore.toDate("2026-10-01"));
        view.setValue("enddate", DataStore.toDate("2026-10-31"));
        view.invoke("query");
        DynamicObjectCollection vouchers = view.getModel().getEntryEntity("entry_a");
        // V-7 is missing because it falls in November. V-6's je_a is its full credit of 250.
        assertEquals(List.of("V-3", "V-6"), vouchers.stream().map(o -> o.getString("vouchercode_a")).collect(java.util.stream.Collectors.toList()));
        assertEquals(0, new BigDecimal("250").compareTo(vouchers.get(1).getBigDecimal("je_a")));
        assertEquals(0, new BigDecimal("500").compareTo(view.getModel().getEntryEntity("entry_b").get(0).getBigDecimal("je_b")));
    }

    @Test
    void inputCompareListsVouchersWithoutInvoicesAndInvoicesNotBooked() {
        assertEquals(100L, ((DynamicObject) FormHost.open("tcvat_in_accinv_comp").getModel().getValue("org")).getLong("id"));
        assertEquals(100L, ((DynamicObject) FormHost.open("tcvat_in_wf_manual").getModel().getValue("org")).getLong("id"));
        // This purchase-side record writes 13 off voucher V-6 against invoice 960, inside the
        // November window.
        DataStore.put("tdm_in_writeoff_record", Map.of("id", 81L, "taxorg", 100L, "writeofftypeid", Map.of("_entity", "tdm_writeoff_type", "id", 70L),
                "createtime", "2026-11-05", "entry", List.of(Map.of("billid", 906L, "assbillid", 960L, "assbillentryid", 960L,
                        "voucherdate", "2026-10-25", "nowriteoff", new BigDecimal("100"), "curwfdata", new BigDecimal("13")))));
        // V-8 is a debit voucher with no write-off field and no record, so it is expected among
        // the unmatched vouchers.
        DataStore.put("tdm_recording_voucher_new", Map.of("id", 908L, "org", 100L, "voucherdate", "2026-10-26", "vouchercode", "V-8",
                "debitlocalcurrency", new BigDecimal("60")));
        // R-1's 13 is fully written off, so only R-2, with 26 not written off, is expected in
        // entry2.
        DataStore.put("rim_invoice", Map.of("id", 960L, "tax_org", 100L, "original_time", "2026-10-03", "invoice_no", "R-1",
                "total_tax_amount", new BigDecimal("13"), "writeofftax", new BigDecimal("13")));
        DataStore.put("rim_invoice", Map.of("id", 961L, "tax_org", 100L, "original_time", "2026-10-04", "invoice_no", "R-2",
                "total_tax_amount", new BigDecimal("26"), "writeofftax", new BigDecimal("0")));
        AccInvCompareResultDto dto = new AccInvCompareResultDto();
        dto.setOrgId(100L);
        dto.setStartDate(DataStore.toDate("2026-10-01"));
        dto.setEndDate(DataStore.toDate("2026-10-31"));
        dto.setWriteoffTypeId(70L);
        dto.setWfStartDate(DataStore.toDate("2026-11-01"));
        dto.setWfEndDate(DataStore.toDate("2026-11-30"));
        AccInvCompareResultDto result = new TcvatWfRecordService().generateInResult(dto);
        assertEquals(1, result.getEntry().size());
        // V-3 was written off in the sales record only, so it counts here in full
        assertEquals(List.of("V-3", "V-6", "V-8"), result.getEntry1().stream().map(o -> o.getString("vouchercode")).collect(java.util.stream.Collectors.toList()));
        assertEquals(1, result.getEntry2().size());
        assertEquals("R-2", result.getEntry2().get(0).getString("invoiceno"));
        assertEquals(0, new BigDecimal("26").compareTo(result.getEntry2().get(0).getBigDecimal("nowriteoff")));
    }
}
