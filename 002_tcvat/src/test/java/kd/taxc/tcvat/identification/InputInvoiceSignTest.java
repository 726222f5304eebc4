/*
 * Tests for input invoice marking. Each starts from IdentificationFixture.reset. The tests cover
 * the undo list, the marking dialog, the apportion detail dialog, automatic marking by rules, and
 * the static helpers the main page calls. Forms are driven through FormHost views by setting
 * values and clicking "btnok". Outcomes are checked on the tcvat_input_invoice_sign and
 * tcvat_devide_detail records and on recorded messages. The last test calls
 * InvoiceIdentificationService directly with report rows it builds itself.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.InvoiceIdentificationService;

/** J22: input invoice marking: undo list, marking dialog, apportion detail, automatic marking by rules. */
public class InputInvoiceSignTest {

    @BeforeEach
    public void seed() {
        IdentificationFixture.reset();
    }

    /**
     * Key/value pairs for map(). Effective and available amounts both equal the tax amount, and
     * nothing is signed yet, so the whole amount can be marked. The pk id is the code "044001"
     * followed by the number.
     */
    private static Object[] invoice(String no, String amount) {
        return new Object[]{"org", "100", "taxperiod", "2024-05", "invoicetype", "4", "invoicecode", "044001", "invoiceno", no,
                "invoicepkid", "044001" + no, "taxamount", amount, "effectivetaxamount", amount, "signedtaxamount", "0",
                "avaliabletaxamount", amount};
    }

    @Test
    public void undoSignKeepsTheMarkAndAddsAReversal() {
        // An active mark (status "1") of 65 on invoice A0001. Its base invoice type 4001 has
        // number "4".
        DataStore.put("tcvat_input_invoice_sign", map("id", 1L, "org", ref("bos_org", 100), "type", "0", "signtype", "1",
                "signstatus", "1", "invoicepkid", "044001A0001", "taxperiod", "2024-05", "baseinvoicetype", ref("bd_invoicetype", 4001),
                "currentsigntaxamount", new BigDecimal("65"), "createtime", DateUtils.stringToDate("2024-06-01")));
        // Opened in undo mode, filtered to the listed pk ids, so only the seeded mark appears.
        HostListView view = (HostListView) FormHost.open(list("tcvat_input_invoice_sign", "tcvat_input_sign_list",
                "source", "undosign", "invoicePkIdList", Arrays.asList("044001A0001")));
        assertEquals(1, view.rows().size());
        // Clicking OK with nothing selected only shows the prompt, and the list stays open.
        view.clickButton("btnok");
        assertTrue(shown("请先选择需要取消标记的记录"));
        view.selectRows(0);
        view.clickButton("btnok");
        assertTrue(view.isClosed());
        // Undo does not delete the mark: it sets status "2" on the original and writes a new
        // record.
        assertEquals("2", DataStore.find("tcvat_input_invoice_sign", 1L).getString("signstatus"));
        // The reversal points back to the original through signcoid. It carries -65, the original
        // amount negated, and invoice type "4", the number of the original's base type.
        DynamicObject reversal = all("tcvat_input_invoice_sign").stream().filter(o -> o.getLong("signcoid") == 1L).findFirst().get();
        assertEquals(0, new BigDecimal("-65").compareTo(reversal.getBigDecimal("currentsigntaxamount")));
        assertEquals("4", reversal.getString("invoicetype"));
    }

    @Test
    public void markingDialogNeedsARateThenSignsEachInvoiceByIt() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_invoice_sign_dialog");
        // 100 is the total available for the two invoices passed in valueMap: 60 + 40.
        parameter.setCustomParam("avaliabletaxamount", new BigDecimal("100"));
        parameter.setCustomParam("ruleradio", "1");
        parameter.setCustomParam("rowSize", 2);
        parameter.setCustomParam("valueMap", JSON.toJSONString(Arrays.asList(map(invoice("A0001", "60")), map(invoice("A0002", "40")))));
        HostFormView dialog = FormHost.open(parameter);
        // Under rule "1" the current amount starts at the full available 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) dialog.getModel().getValue("currentsigntaxamount")));
        // Rule "2" needs a marking rate, so OK without one only shows the prompt.
        dialog.setValue("ruleradio", "2");
        dialog.clickButton("btnok");
        assertTrue(shown("请输入标识比例"));
        // A 50% rate recomputes the current amount: 100 × 50% = 50.
        dialog.setValue("signrate", 50);
        // This choice becomes the consumertype stored on every mark.
        dialog.setValue("radiogroupfield", "4");
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) dialog.getModel().getValue("currentsigntaxamount")));
        dialog.clickButton("btnok");
        assertTrue(dialog.isClosed());
        List<String> marks = all("tcvat_input_invoice_sign").stream().map(o -> o.getString("invoiceno") + ":"
                + o.getBigDecimal("currentsigntaxamount") + "/" + o.getBigDecimal("avaliabletaxamount") + ":" + o.getString("consumertype")
                + ":" + o.getString("baseinvoicetype.number")).sorted().collect(Collectors.toList());
        // Each invoice is marked at the same rate, not by splitting the 50 total: 60 → 30.00 and
        // 40 → 20.00. The available amount equals the amount marked, and the base type number
        // follows invoice type "4".
        assertEquals("[A0001:30.00/30.00:4:4, A0002:20.00/20.00:4:4]", marks.toString());
    }

    @Test
    public void apportionDetailNeedsRatiosOfOneHundredPercent() {
        // Contract amounts 300 and 100 give default ratios 300/400 = 0.75 and 100/400 = 0.25.
        DataStore.put("tcvat_prepay_project_info", map("id", 11L, "number", "P01", "name", "Tower",
                "scontractentity", Arrays.asList(map("contractamount", new BigDecimal("300")))));
        DataStore.put("tcvat_prepay_project_info", map("id", 12L, "number", "P02", "name", "Bridge",
                "scontractentity", Arrays.asList(map("contractamount", new BigDecimal("100")))));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_devide_detail");
        parameter.setCustomParam("selectsumtax", new BigDecimal("100"));
        parameter.setCustomParam("projectid", "11,12");
        parameter.setCustomParam("invoices", JSON.parseArray("[{\"id\":501,\"type\":\"4\",\"org\":{\"id\":100},\"invoiceno\":\"A1\",\"taxamount\":60}]"));
        HostFormView dialog = FormHost.open(parameter);
        assertEquals(0, new BigDecimal("0.75").compareTo((BigDecimal) dialog.getModel().getValue("floatratio", 0)));
        // Row 0 is set to 0.5 while row 1 keeps 0.25, so the total is 75% and OK is refused.
        dialog.setValue("radiogroupfield", "b");
        dialog.setValue("floatratio", new BigDecimal("0.5"), 0);
        dialog.clickButton("btnok");
        assertTrue(shown("分摊比例合计为【75.00%】，小于100%"));
        // 0.5 + 0.5 = 100%, so the detail is saved and the dialog closes.
        dialog.setValue("floatratio", new BigDecimal("0.5"), 1);
        dialog.clickButton("btnok");
        assertTrue(dialog.isClosed());
        List<String> rows = all("tcvat_devide_detail").stream().flatMap(d -> d.getDynamicObjectCollection("entryentity").stream())
                .map(r -> r.getString("project.number") + "=" + r.getBigDecimal("devidetax")).collect(Collectors.toList());
        // Each project gets 60 × 0.5 = 30.00. The split is based on the invoice's tax amount of
        // 60, not on selectsumtax.
        assertEquals("[P01=30.00, P02=30.00]", rows.toString());
    }

    @Test
    public void automaticMarkingSignsByRuleAndRefusesInvoicesTwoRulesClaim() {
        // Registers org 100 for VAT as a general taxpayer (ybnsr) from 2020, which covers the May
        // 2024 run.
        DataStore.put("tctb_tax_main", map("id", 1L, "orgid", ref("bos_org", 100)));
        DataStore.put("tctb_tax_change_record", map("id", 1L, "maintableid", 1L, "taxtype", "zzs", "enable", "1",
                "taxpayertype", "ybnsr", "taxstartdate", DateUtils.stringToDate("2020-01-01")));
        // Two data sources, special invoices (901) and toll invoices (902). Each maps tax_org as
        // its org field and tax_period as its date field.
        for (Object[] source : new Object[][]{{901L, "rim_inv_special"}, {902L, "rim_inv_toll"}}) {
            DataStore.put("tctb_custom_datasource", map("id", source[0], "name", source[1], "entryentity", Arrays.asList(
                    map("fieldname", "tax_org", "fieldstate", "orgstate"), map("fieldname", "tax_period", "fieldstate", "datastate"))));
        }
        // Rule A reads only source 901, and Rule B reads both 901 and 902. Special invoice A0001
        // is therefore claimed by both rules, and toll invoice T0001 by Rule B alone.
        DataStore.put("tcvat_rule_incomeproject", map("id", 71L, "number", "R1", "name", "Rule A", "org", ref("bos_org", 100),
                "enable", "1", "sign", "1", "entryentity", Arrays.asList(map("table", ref("tctb_custom_datasource", 901)))));
        DataStore.put("tcvat_rule_incomeproject", map("id", 72L, "number", "R2", "name", "Rule B", "org", ref("bos_org", 100),
                "enable", "1", "sign", "2", "entryentity", Arrays.asList(map("table", ref("tctb_custom_datasource", 901)),
                        map("table", ref("tctb_custom_datasource", 902)))));
        DataStore.put("rim_inv_special", map("id", 11L, "invoice_code", "044001", "invoice_no", "A0001", "invoice_type",
                ref("bd_invoicetype", 4001), "tax_org", ref("bos_org", 100), "tax_period", DateUtils.stringToDate("2024-05-01")));
        DataStore.put("rim_inv_toll", map("id", 21L, "invoice_code", "144001", "invoice_no", "T0001", "invoice_type",
                ref("bd_invoicetype", 1501), "tax_org", ref("bos_org", 100), "tax_period", DateUtils.stringToDate("2024-05-01")));
        // The tax amounts for T0001 come from this row, which matches T0001 by invoice code and
        // number.
        DataStore.put("rim_invoice", map("id", 32L, "invoice_code", "144001", "invoice_no", "T0001",
                "total_tax_amount", new BigDecimal("9"), "effective_tax_amount", new BigDecimal("9")));
        HostFormView dialog = FormHost.open("tcvat_input_autosign_dlg");
        dialog.setValue("org", 100L);
        dialog.setValue("dksq", DateUtils.stringToDate("2024-05-01"));
        dialog.clickButton("btnok");
        // T0001 is marked. A0001 fails because two rules claim it, and the message names both
        // rules.
        assertTrue(shown("成功1条，失败1条"));
        assertTrue(shown("发票号码：A0001被【Rule A】和【Rule B】规则标识多次"));
        List<DynamicObject> marks = all("tcvat_input_invoice_sign");
        assertEquals(1, marks.size());
        // The single stored mark is T0001: its pk id is code + number, invoice type number "15",
        // consumer type "5", and it marks the full 9.00.
        assertEquals("144001T0001|15|5|9.00", marks.get(0).getString("invoicepkid") + "|" + marks.get(0).getString("invoicetype")
                + "|" + marks.get(0).getString("consumertype") + "|" + marks.get(0).getBigDecimal("currentsigntaxamount"));
    }

    @Test
    public void mainPageSkipsDeclaredPeriodsWhenUndoingAndTotalsTheSelectionForMarking() {
        // April 2024 is already declared for org 100, so invoices of that period may not be
        // unmarked.
        DataStore.put("tcvat_nsrxx", map("id", 1L, "org", 100L, "type", "zzsybnsr", "skssqq", DateUtils.stringToDate("2024-04-01"),
                "skssqz", DateUtils.stringToDate("2024-04-30"), "declarestatus", "declared"));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // A0001 is in the declared April period, and A0002 is in May.
        for (String[] r : new String[][]{{"A0001", "2024-04", "60"}, {"A0002", "2024-05", "40"}}) {
            rows.add(DataStore.fromMap(EntityMetadataCache.getDataEntityType("tcvat_invoice_sign_rpt"), map("org", ref("bos_org", 100),
                    "type", "4", "taxperiod", r[1], "invoicecode", "044001", "invoiceno", r[0], "effectivetaxamount", new BigDecimal(r[2]),
                    "avaliabletaxamount", new BigDecimal(r[2]))));
            // Both invoices already carry a mark, which is the undo candidate.
            DataStore.put("tcvat_input_invoice_sign", map("org", ref("bos_org", 100), "invoicetype", "4", "taxperiod", r[1],
                    "invoicepkid", "044001" + r[0]));
        }
        Map<String, Object> undo = InvoiceIdentificationService.undosign(rows, "tcvat_input_sign_list");
        // Only the May invoice is offered for undo; the April one is skipped because its period is
        // declared.
        assertEquals("[044001A0002]", undo.get("invoicePkIdList").toString());
        Map<String, DynamicObjectCollection> byOrgPeriod = new HashMap<>();
        // Groups are keyed by "orgId,period".
        byOrgPeriod.put("100,2024-05", rows);
        Map<String, Object> params = InvoiceIdentificationService.buildCustomParams("tcvat_input_sign_list", byOrgPeriod, "2024-05");
        // Totals of the selected rows: 60 + 40 = 100.00 for both amounts, and rowSize 2. The April
        // row is kept here because marking does not check declarations.
        assertEquals("100.00|100.00|2", params.get("effectivetaxamount") + "|" + params.get("avaliabletaxamount") + "|" + params.get("rowSize"));
        // valueMap keeps the row order, so A0001 comes first.
        assertEquals("044001A0001", JSON.parseArray((String) params.get("valueMap")).getJSONObject(0).getString("invoicepkid"));
    }
}
