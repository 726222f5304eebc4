/*
 * Drives the VAT retained-credit refund ledger through declaration messages, the ledger list's
 * recalculation, period initial data, ledger deletion and the ratio helpers, all against in-memory
 * stores. Declarations 13 and 14 of org 102 are stored with their main-table and attached-table
 * rows. Audit and unaudit messages on the declare topic rewrite each declaration's taxrefundstatus
 * and create or remove ledger rows, and the tests check both. In the first test, each step relies
 * on the state left by the steps before it.
 */
package kd.taxc.tcvat.taxrefund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.taxrefund.AccountServiceHelper;
import kd.taxc.tcvat.business.service.taxrefund.StateInitDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundAssistService;

class TaxRefundAccountTest {

    /**
     * Reference to org 102, used as the org field of every Org C row.
     */
    private static final Map<String, Object> ORG = Map.of("_entity", "bos_org", "id", 102L);

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", Map.of("id", 102L, "name", "Org C", "number", "C"));
        // Credit level A for 2026 and the assist entry 制造业 (manufacturing) are what appear in the
        // ledger's nsxydj and sshydl.
        DataStore.put("tctb_tax_main", Map.of("id", 1L, "orgid", ORG, "enable", "1", "status", "C",
                "taxcreditrating", List.of(Map.of("year", "2026-01-01", "creditlevel", "A"))));
        DataStore.put("tpo_tcvat_assist", Map.of("id", 1L, "number", "sshydl", "entryentity",
                List.of(Map.of("fstatus1", "1", "startdate", "2019-01-01", "fvalue1", "制造业", "wherejson", ""))));
        // One initial row for 2019-03 with amount 100000, then one row per month from May to
        // September 2026 with 600000 each.
        DataStore.put("tcvat_statet_init", Map.of("id", 40L, "org", ORG, "skssqq", "2019-03-01", "skssqz", "2019-03-31", "amount", 100000));
        // Last day of each month, May at index 0 through September; for m = 7 it is ends[2] = 31,
        // giving 2026-07-31, and ids run 41 to 45, clear of 40.
        int[] ends = {31, 30, 31, 31, 30};
        for (int m = 5; m <= 9; m++) {
            DataStore.put("tcvat_statet_init", Map.of("id", 36L + m, "org", ORG, "skssqq", "2026-0" + m + "-01",
                    "skssqz", "2026-0" + m + "-" + ends[m - 5], "amount", 600000));
        }
        // The October declaration closes with qmldse 800000 and the November one with 100000.
        declaration(13L, "2026-10-01", "2026-10-31", 800000);
        declaration(14L, "2026-11-01", "2026-11-30", 100000);
    }

    /**
     * Stores a declaration header in status C with taxrefundstatus "--", plus main-table row 1
     * (qmldse, jxse 100000) and attached-table row 35 (se 90000). The child rows are linked by the
     * id as a string and take ids id + 100 and id + 200, so ids of different declarations stay
     * apart.
     */
    private static void declaration(long id, String from, String to, int qmldse) {
        Map<String, Object> declare = new HashMap<>(Map.of("id", id, "billno", "SBB-" + id, "org", ORG, "type", "zzsybnsr",
                "taxrefundstatus", "--", "skssqq", from, "skssqz", to, "billstatus", "C"));
        DataStore.put("tcvat_zzs_declare_list", declare);
        DataStore.put("tcvat_ybnsr_zb", Map.of("id", id + 100, "sbbid", String.valueOf(id), "ewblxh", "1", "qmldse", qmldse, "jxse", 100000));
        DataStore.put("tcvat_ybnsr_fb2", Map.of("id", id + 200, "sbbid", String.valueOf(id), "ewblxh", "35", "se", 90000));
    }

    /**
     * Reads the taxrefundstatus that the refund flow rewrites.
     */
    private static String status(long id) {
        return DataStore.find("tcvat_zzs_declare_list", id).getString("taxrefundstatus");
    }

    @Test
    void declarationAuditMessagesKeepTheRefundLedger() {
        assertEquals(List.of("declare/kd.taxc.tcvat.business.service.mq.TaxRefundAccountConsumer: ack"),
                MQFactory.deliver("declare", "{\"sbbid\":\"13\",\"event\":\"AUDIT\"}"));
        assertEquals("yc", status(13));   // no cumulative initial data yet
        // The result name 未进行数据初始化 means no data initialization was done.
        assertEquals("未进行数据初始化", DataStore.all("tcvat_taxrefund_result").get(0).getString("name"));

        // Cumulative totals for September 2026, the month before declaration 13; with them, the
        // same audit yields wsq.
        DataStore.put("tcvat_totaldata_init", Map.of("id", 31L, "org", ORG, "skssqq", "2026-09-01", "skssqz", "2026-09-30",
                "zzszyfpse", 400000, "ljdkjxse", 500000));
        MQFactory.deliver("declare", "{\"sbbid\":\"13\",\"event\":\"AUDIT\"}");
        assertEquals("wsq", status(13));
        DynamicObject account = DataStore.all("tcvat_tax_refund_manage_a").get(0);
        assertEquals("制造业/A/ybqy", account.getString("sshydl") + "/" + account.getString("nsxydj") + "/" + account.getString("tsqylx"));
        // 81.6667 is 490000 / 600000 × 100, kept to four decimal places.
        assertEquals(0, new BigDecimal("81.6667").compareTo(account.getBigDecimal("inputrate")));   // (400000+90000)/(500000+100000)
        // (800000 - 100000) x 81.6667% x 60%
        assertEquals(0, new BigDecimal("343000.14").compareTo(account.getBigDecimal("bqksqthldtse")));
        // the ledger list's recalculation: its dialog returns the org and period, whose ledger is computed again
        DataStore.put("tcvat_totaldata_init", Map.of("id", 31L, "org", ORG, "skssqq", "2026-09-01", "skssqz", "2026-09-30",
                "zzszyfpse", 460000, "ljdkjxse", 500000));
        ListShowParameter ledger = new ListShowParameter();
        ledger.setBillFormId("tcvat_tax_refund_manage_a");
        HostListView list = (HostListView) FormHost.open(ledger);
        // recalc opens a dialog whose formid param names the ledger entity; entering org 102 and
        // October 2026, then clicking btnok, recomputes using zzszyfpse, which is now 460000.
        list.invoke("recalc");
        assertEquals("tcvat_tax_refund_manage_a", list.lastShown().getFormShowParameter().getCustomParam("formid"));
        list.lastShown().setValue("orgid", 102L);
        list.lastShown().setValue("skssqq", DataStore.toDate("2026-10-01"));
        list.lastShown().setValue("skssqz", DataStore.toDate("2026-10-31"));
        list.lastShown().clickButton("btnok");
        assertTrue(FormHost.events().contains("[bos_list] success: Org C重新计算成功。"));
        // 91.6667 is (460000 + 90000) / (500000 + 100000) × 100.
        assertEquals(0, new BigDecimal("91.6667").compareTo(DataStore.all("tcvat_tax_refund_manage_a").get(0).getBigDecimal("inputrate")));

        // Unauditing resets taxrefundstatus to "--" and removes the ledger row; a payload that is
        // not JSON is then discarded instead of acknowledged.
        MQFactory.deliver("declare", "{\"sbbid\":\"13\",\"event\":\"UNAUDIT\"}");
        assertEquals("--", status(13));
        assertTrue(DataStore.all("tcvat_tax_refund_manage_a").isEmpty());
        assertEquals(List.of("declare/kd.taxc.tcvat.business.service.mq.TaxRefundAccountConsumer: discard"),
                MQFactory.deliver("declare", "not json"));
    }

    @Test
    void incrementUnderHalfAMillionGivesNoRefund() {
        // October totals with no amounts, ahead of November declaration 14, whose qmldse is
        // 100000.
        DataStore.put("tcvat_totaldata_init", Map.of("id", 31L, "org", ORG, "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        MQFactory.deliver("declare", "{\"sbbid\":\"14\",\"event\":\"AUDIT\"}");
        // wxsq comes with the result 本期可申请退还的留抵退税额为0元 (refundable retained credit this period is 0
        // yuan).
        assertEquals("wxsq", status(14));
        assertEquals("本期可申请退还的留抵退税额为0元。", DataStore.all("tcvat_taxrefund_result").get(0).getString("name"));
    }

    @Test
    void periodInitialDataFromDeclarationsBehindTheLicenceCheck() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_statet_init");
        HostListView list = (HostListView) FormHost.open(parameter);
        // sysadd asks for confirmation, and answering Yes runs the generation, which reports
        // 无满足条件的组织 (no qualifying org).
        list.invoke("sysadd");
        list.answerConfirm("sysadd", MessageBoxResult.Yes);
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("error: 无满足条件的组织")));   // the licence refuses every org
        // Calls the service directly for org 102 to reach the generation behind that check.
        StateInitDataService service = new StateInitDataService();
        List<DynamicObject> created = new ArrayList<>();
        List<Long> conflicts = new ArrayList<>();
        service.setInitData(created, 102L, conflicts, new HashMap<>());
        // Sorting makes the check independent of creation order; each amount equals that month's
        // qmldse, 800000 and 100000.
        assertEquals(List.of("2026-10-01:800000", "2026-11-01:100000"), created.stream()
                .map(d -> DateUtils.format(d.getDate("skssqq")) + ":" + d.getBigDecimal("amount").toPlainString()).sorted().collect(Collectors.toList()));
        // Saved so the second call finds rows already present for both periods.
        SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        created.clear();
        Map<Long, String> conflictPeriods = new HashMap<>();
        // The second call creates nothing; conflicts, not cleared since the first call, ends with
        // two ids, and conflictPeriods holds ranges written like 2026年10月01日-2026年10月31日.
        service.setInitData(created, 102L, conflicts, conflictPeriods);
        assertTrue(created.isEmpty());
        assertEquals(2, conflicts.size());
        assertTrue(conflictPeriods.containsValue("2026年10月01日-2026年10月31日"));
    }

    @Test
    void deletingLedgersFlagsOnlyTheDeclarationsOfTheirOwnOrgAndPeriod() {
        // Ledger 51 matches declaration 13 (org 102, October); ledger 52 is org 103 in November,
        // while declaration 14 belongs to org 102.
        DataStore.put("tcvat_tax_refund_manage_a", Map.of("id", 51L, "org", ORG, "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        DataStore.put("tcvat_tax_refund_manage_a", Map.of("id", 52L, "org", Map.of("_entity", "bos_org", "id", 103L),
                "skssqq", "2026-11-01", "skssqz", "2026-11-30"));
        AccountServiceHelper.delteAccountData(List.of(102L, 103L));
        // Only declaration 13 becomes yc; 14 keeps "--" although its month matches ledger 52,
        // because the org differs; both ledgers are deleted.
        assertEquals("yc", status(13));
        assertEquals("--", status(14));
        assertTrue(DataStore.all("tcvat_tax_refund_manage_a").isEmpty());
    }

    @Test
    void refundRatioAndCreditGate() {
        List<String> seen = new ArrayList<>();
        // Each pair is an enterprise type tsqylx and a credit level nsxydj.
        for (String[] c : new String[][]{{"ybqy", "A"}, {"zzy", "B"}, {"xxqy", "C"}}) {
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject("tcvat_tax_refund_manage_a");
            account.set("tsqylx", c[0]);
            account.set("nsxydj", c[1]);
            // ktsbl is derived from the type and level just set, before any amount is filled in.
            account.set("ktsbl", TaxRefundAssistService.getKtsbl(account));
            account.set("inputrate", new BigDecimal(50));
            account.set("clldse", new BigDecimal(1000));
            account.set("bqksqthzlldse", new BigDecimal(200));
            // The stock part uses inputrate 50 and clldse 1000: for the last two pairs it is 1000
            // × 50% = 500, and for level B the total 700 is 200 + 500.
            account.set("bqksqthclldse", TaxRefundAssistService.getBqksqthclldse(account));
            seen.add(account.getBigDecimal("ktsbl").intValue() + ":" + account.getBigDecimal("bqksqthclldse").stripTrailingZeros().toPlainString()
                    + ":" + TaxRefundAssistService.getBqksqthldtse(account).stripTrailingZeros().toPlainString());
        }
        // general enterprises: 60% of the increment only; others 100%, stock part too; credit C gets nothing
        assertEquals(List.of("60:0:200", "100:500:700", "100:500:0"), seen);
    }
}
