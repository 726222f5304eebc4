/*
 * Drives input tax rollout through the register dialog, the undo list, the apportion dialog and
 * InputRolloutService queries against the in-memory DataStore. seed() clears both stores and
 * installs org 100, one invoice type and a VAT declaration for April 2024 marked declared, which
 * is why a rollout period of 2024-04 is refused. Builders create invoice maps and the register
 * dialog. registers() flattens the saved register records into one sorted string, so a whole
 * result is compared in one assertion.
 */
package kd.taxc.tcvat.rollout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.InputRolloutService;

/** J25: input tax rollout: registering invoices, undoing registrations, apportioning the undivided ones. */
public class InputRolloutTest {

    private static final String ENTITY = "tcvat_rollout_register";

    @BeforeEach
    public void seed() {
        DataStore.clear();
        FormHost.clear();
        RequestContext.getOrCreate().setUserId("1");
        DataStore.put("bos_org", map("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bd_invoicetype", map("id", 4001L, "name", "VAT special", "number", "4", "issystem", "1"));
        // Declared period 2024-04-01 to 2024-04-30; tests that pick rollout period 2024-04 hit
        // this record and are refused, while 2024-05 passes.
        DataStore.put("tcvat_nsrxx", map("id", 1L, "org", 100L, "type", "zzsybnsr", "skssqq", DateUtils.stringToDate("2024-04-01"),
                "skssqz", DateUtils.stringToDate("2024-04-30"), "declarestatus", "declared"));
    }

    /**
     * Reads alternating key and value arguments into an insertion-ordered map; an odd argument
     * count throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> invoice(String no, String amount) {
        // Amounts are strings, and invoicepkid joins the six-character code 044001 with the
        // number, which registers() strips again with substring(6); effective and available
        // amounts start equal, with nothing signed.
        return map("org", "100", "taxperiod", "2024-03", "invoicetype", "4", "invoicecode", "044001", "invoiceno", no,
                "invoicepkid", "044001" + no, "effectivetaxamount", amount, "signedtaxamount", "0", "avaliabletaxamount", amount);
    }

    private static HostFormView registerDialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_rollout_register_dialog");
        // 150 is the sum of the two invoices' available amounts, 100 and 50, and rowSize 2 matches
        // the two maps passed in valueMap as JSON.
        parameter.setCustomParam("avaliabletaxamount", new BigDecimal("150"));
        parameter.setCustomParam("ruleradio", "1");
        parameter.setCustomParam("rowSize", 2);
        parameter.setCustomParam("valueMap", JSON.toJSONString(Arrays.asList(invoice("A0001", "100"), invoice("A0002", "50"))));
        return FormHost.open(parameter);
    }

    private static boolean shown(String text) {
        return FormHost.events().stream().anyMatch(e -> e.contains(text));
    }

    private static String registers() {
        // Each record becomes number:summaryflag:rollouttype:amount:invoiceregistertype, with
        // amounts at scale 2 so 40 prints as 40.00; sorting makes store order irrelevant.
        return DataStore.all(ENTITY).stream().map(o -> o.getString("invoicepkid").substring(6) + ":" + o.getString("summaryflag")
                + ":" + o.getString("rollouttype") + ":" + o.getBigDecimal("currentregistertaxamount").setScale(2)
                + ":" + o.getString("invoiceregistertype")).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void registeringByRateSplitsUndividedInputTaxIntoTwoUses() {
        HostFormView dialog = registerDialog();
        dialog.setValue("ruleradio", "2");
        // 40% of the 150 available is 60, the value expected in currentsigntaxamount.
        dialog.setValue("signrate", 40);
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) dialog.getModel().getValue("currentsigntaxamount")));
        dialog.setValue("consumertype", "7");
        dialog.setValue("rollouttaxperiod", DateUtils.stringToDate("2024-05-01"));
        dialog.clickButton("btnok");
        // Consumer type 7 needs a choice in consumerradiogroup, so the first OK is refused with
        // that message and only the second, after choosing 6, closes the dialog.
        assertTrue(shown("当进项用途是无法划分时下拉选项不能为空"));
        dialog.setValue("consumerradiogroup", "6");
        dialog.clickButton("btnok");
        assertTrue(dialog.isClosed());
        // Each invoice gets one summary row (flag 1, rollout type 7) and two split rows (flag 0,
        // types 1 and 4), all at 40% of its amount: 40.00 of 100 and 20.00 of 50, with register
        // type 2 from the rate rule.
        assertEquals("[A0001:0:1:40.00:2, A0001:0:4:40.00:2, A0001:1:7:40.00:2, A0002:0:1:20.00:2, A0002:0:4:20.00:2, A0002:1:7:20.00:2]", registers());
    }

    @Test
    public void aDeclaredRolloutPeriodIsRefused() {
        HostFormView dialog = registerDialog();
        dialog.setValue("consumertype", "1");
        // 2024-04 is the declared period from seed(), so the dialog shows the refusal and nothing
        // is stored.
        dialog.setValue("rollouttaxperiod", DateUtils.stringToDate("2024-04-01"));
        dialog.clickButton("btnok");
        assertTrue(shown("该转出所属期的增值税已申报，不允许操作进项登记"));
        assertEquals(0, DataStore.all(ENTITY).size());
    }

    @Test
    public void aRefusedRegistrationCanBeRetriedAndAddsToTheAmountRegisteredBefore() {
        Map<String, Object> partly = invoice("A0001", "100");
        // 40 of 100 is already registered and 60 is available; the first try at 2024-04 is
        // refused, the retry at 2024-05 registers the 60, and registeredtaxamount is expected to
        // reach 40 + 60 = 100.
        partly.put("signedtaxamount", "40");
        partly.put("avaliabletaxamount", "60");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_rollout_register_dialog");
        parameter.setCustomParam("avaliabletaxamount", new BigDecimal("60"));
        parameter.setCustomParam("ruleradio", "1");
        parameter.setCustomParam("rowSize", 1);
        parameter.setCustomParam("valueMap", JSON.toJSONString(Arrays.asList(partly)));
        HostFormView dialog = FormHost.open(parameter);
        dialog.setValue("consumertype", "1");
        dialog.setValue("rollouttaxperiod", DateUtils.stringToDate("2024-04-01"));
        dialog.clickButton("btnok");
        assertTrue(shown("该转出所属期的增值税已申报，不允许操作进项登记"));
        dialog.setValue("rollouttaxperiod", DateUtils.stringToDate("2024-05-01"));
        dialog.clickButton("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("[A0001:1:1:60.00:1]", registers());
        assertEquals(0, new BigDecimal("100").compareTo(DataStore.all(ENTITY).get(0).getBigDecimal("registeredtaxamount")));
    }

    private static void seedRegistered() {
        // 201 is the summary of a split registration of A0001 (type 7, 40), with splits 202 and
        // 203 pointing back to it through registercoshareid; 204 is a separate registration of
        // A0002 that already has a voucher.
        DataStore.put(ENTITY, map("id", 201L, "org", 100L, "invoicepkid", "044001A0001", "baseinvoicetype", 4001L, "rollouttaxperiod", "2024-05",
                "consumertype", "7", "rollouttype", "7", "currentregistertaxamount", new BigDecimal("40"), "registertype", "1",
                "registerstatus", "1", "summaryflag", "1", "isvoucher", false));
        for (Object[] split : new Object[][]{{202L, "1"}, {203L, "4"}}) {
            DataStore.put(ENTITY, map("id", split[0], "org", 100L, "invoicepkid", "044001A0001", "rollouttaxperiod", "2024-05", "consumertype", "7",
                    "rollouttype", split[1], "currentregistertaxamount", new BigDecimal("40"), "registertype", "1", "registerstatus", "1",
                    "summaryflag", "0", "registercoshareid", "201", "apportiontaxamount", BigDecimal.ZERO, "isvoucher", false));
        }
        DataStore.put(ENTITY, map("id", 204L, "org", 100L, "invoicepkid", "044001A0002", "baseinvoicetype", 4001L, "rollouttaxperiod", "2024-05",
                "consumertype", "1", "rollouttype", "1", "currentregistertaxamount", new BigDecimal("20"), "registertype", "1",
                "registerstatus", "1", "summaryflag", "1", "isvoucher", true));
    }

    @Test
    public void undoingARegistrationReversesItAndCancelsItsSplitsButNotVoucheredOnes() {
        seedRegistered();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        parameter.setFormId("tcvat_rollout_sign_list");
        parameter.setCustomParam("source", "undoregister");
        parameter.setCustomParam("invoicePkIdList", Arrays.asList("201", "204"));
        HostListView view = (HostListView) FormHost.open(parameter);
        assertEquals(2, view.rows().size());
        view.clickButton("btnok");
        assertTrue(shown("请先选择需要取消登记的记录"));
        // OK with nothing selected is refused first; selecting both then undoes 201 but refuses
        // the vouchered 204.
        view.selectByPk(201L, 204L);
        view.clickButton("btnok");
        assertTrue(shown("存在已生成下推凭证的数据, 不允许变更操作"));
        // registerstatus 2 marks 201 undone while 204 keeps 1; split 202 takes registertype 2 and
        // split 203 apportionstatus 2.
        assertEquals("2|1", DataStore.find(ENTITY, 201L).getString("registerstatus") + "|" + DataStore.find(ENTITY, 204L).getString("registerstatus"));
        assertEquals("2:2", DataStore.find(ENTITY, 202L).getString("registertype") + ":" + DataStore.find(ENTITY, 203L).getString("apportionstatus"));
        // Exactly one reversal row points back to 201 through registercoid, carrying -40 against
        // its 40.
        List<BigDecimal> reversal = DataStore.all(ENTITY).stream().filter(o -> o.getLong("registercoid") == 201L)
                .map(o -> o.getBigDecimal("currentregistertaxamount")).collect(Collectors.toList());
        assertEquals(1, reversal.size());
        assertEquals(0, new BigDecimal("-40").compareTo(reversal.get(0)));
    }

    @Test
    public void apportioningUsesTheSimpleTaxShareOfThePeriodsIncome() {
        seedRegistered();
        // Income for 2024-05 is 1200 under general tax and 300 under simple tax, so the simple
        // share is 300 / (1200 + 300) = 20%.
        DataStore.put("tcvat_account_summary", map("id", 1L, "org", 100L, "taxperiod", "2024-05", "taxamount", new BigDecimal("1200"), "taxmethod", "一般计税"));
        DataStore.put("tcvat_account_summary", map("id", 2L, "org", 100L, "taxperiod", "2024-05", "taxamount", new BigDecimal("300"), "taxmethod", "按3%简易征收"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_apportion_dialog");
        parameter.setCustomParam("idList", Arrays.asList("202", "203"));
        HostFormView dialog = FormHost.open(parameter);
        // Row 0 is expected at 0.00% and row 1 at the 20.00% simple share; OK with no row selected
        // is refused.
        assertEquals("0.00%", dialog.getModel().getValue("apportionrate", 0));
        assertEquals("20.00%", dialog.getModel().getValue("apportionrate", 1));
        dialog.clickButton("btnok");
        assertTrue(shown("请先选择需要保存的分摊计算数据"));
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(1);
        dialog.clickButton("btnok");
        assertTrue(dialog.isClosed());
        // Saving only row 1 updates split 203: 40 × 0.2 = 8.00 rolled out, apportionstatus 1, rate
        // 0.200000, plus one apportion detail with shareid 203.
        assertEquals("8.00|1|0.200000", DataStore.find(ENTITY, 203L).getBigDecimal("rollouttaxamount") + "|"
                + DataStore.find(ENTITY, 203L).getString("apportionstatus") + "|" + DataStore.find(ENTITY, 203L).getBigDecimal("apportionrate"));
        assertEquals(1, DataStore.all("tcvat_apportion_detail").size());
        assertEquals("203", DataStore.all("tcvat_apportion_detail").get(0).getString("shareid"));
    }

    @Test
    public void rolloutQueryByAnUnknownOrgNameMatchesNoOrg() {
        List<QFilter> main = new ArrayList<>();
        new InputRolloutService().buildFilterList(Arrays.asList(new FilterItemInfo("orgs.name", "Nobody", "=")), main, new ArrayList<>());
        // An org name that matches no org is expected to become the filter org = 0, so the query
        // matches no org.
        assertEquals("[org = 0]", main.toString());
    }

    @Test
    public void rolloutQueryShowsPartlyAndNotRegisteredInvoicesWithATotalRow() {
        // Two input invoices of 100 and 50 plus a transit invoice of 0; only A0001 has a register
        // record, of 40.
        for (Object[] i : new Object[][]{{1L, "tdm_invoice_input", "A0001", "100"}, {2L, "tdm_invoice_input", "A0002", "50"},
                {3L, "tdm_input_transit_inv", "T0001", "0"}}) {
            DataStore.put((String) i[1], map("id", i[0], "org", 100L, "baseinvoicetype", 4001L, "invoicecode", "044001", "invoiceno", i[2],
                    "taxperiod", "2024-03", "taxamount", new BigDecimal((String) i[3]), "effectivetaxamount", new BigDecimal((String) i[3])));
        }
        DataStore.put(ENTITY, map("id", 201L, "invoicepkid", "044001A0001", "summaryflag", "1", "currentregistertaxamount", new BigDecimal("40"),
                "modifytime", DateUtils.stringToDate("2024-06-01")));
        InputRolloutService service = new InputRolloutService();
        List<QFilter> main = new ArrayList<>();
        List<QFilter> sub = new ArrayList<>();
        // buildFilterList fills the main and sub lists, which collectDateSet receives under the
        // keys mainQueryFilter and subQueryFilter.
        service.buildFilterList(Arrays.asList(new FilterItemInfo("orgs.id", "100", "="), new FilterItemInfo("period",
                DateUtils.stringToDate("2024-03-01"), ">="), new FilterItemInfo("registertype", Arrays.asList("2", "3"), "in")), main, sub);
        Map<String, List<QFilter>> filters = new HashMap<>();
        filters.put("mainQueryFilter", main);
        filters.put("subQueryFilter", sub);
        List<String> rows = new ArrayList<>();
        for (Row row : service.collectDateSet(filters)) {
            rows.add(row.getString("invoiceno") + ":" + row.getString("type") + ":" + row.getBigDecimal("signedtaxamount").setScale(2)
                    + "/" + row.getBigDecimal("avaliabletaxamount").setScale(2));
        }
        Collections.sort(rows);
        // Expected: A0001 signed 40 of 100 leaving 60, A0002 untouched at 0/50, the transit
        // invoice absent, and a count row summing 40 signed and 60 + 50 = 110 available.
        assertEquals("[:count:40.00/110.00, A0001:4:40.00/60.00, A0002:4:0.00/50.00]", rows.toString());
    }
}
