/*
 * Tests for the tcvat_fpisa ledger: its import plugin, its save operation and its list view, all
 * run on a seeded DataStore. The seed has two orgs, a tax main for org 100 only, and one known
 * deduction code. Import bills are built from JSON and passed to
 * FpisaAccountImportPlugin.importData. Each check failure is logged on the ImportLogger under a
 * row number, and the tests confirm that nothing reaches the store. The save test shows that one
 * bad org fails the whole batch. The list test shows that entry lines are summed per bill and
 * income type.
 */
package kd.taxc.tcvat.fpisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcvat.formplugin.account.fpisa.FpisaAccountImportPlugin;

class FpisaImportTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        // Org B has no tax-main row, and that is what the save test relies on to refuse it.
        DataStore.put("bos_org", Map.of("id", 101L, "name", "Org B", "number", "B"));
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("id", 100L), "enable", "1"));
        // The only deduction code the import can resolve, so any other taxexemcode is reported as
        // unmaintained.
        DataStore.put("tpo_taxdeduction", Map.of("id", 5L, "number", "0001129999"));
    }

    /**
     * The bill's row number is used for bill-level errors, while each entry's own rowNum is used
     * for entry-level errors. In the first test, org, name, period and duplicate errors land on 2,
     * 4, 6 and 10, and the sum and code errors land on entry rows 9 and 12.
     */
    private static ImportBillData bill(int row, String orgNumber, String orgName, String from, String to, String entries) {
        JSONObject data = JSON.parseObject("{\"org\":{\"number\":\"" + orgNumber + "\",\"name\":\"" + orgName + "\"},"
                + "\"periodfrom\":\"" + from + "\",\"periodto\":\"" + to + "\",\"entryentity\":" + entries + "}");
        return new ImportBillData(data, row, null);
    }

    @Test
    void importChecksEachBillAndSavesNone() {
        ImportContext ctx = new ImportContext("tcvat_fpisa");
        // "new" is the import type this plugin is tested under; every bill is a fresh ledger.
        ctx.getOption().put("importtype", "new");
        // Internally consistent entry: revenue incl. tax 106 = 100 + 6, excl. tax 100 = 100, cost
        // 50 = 50, so it only fails where the bill around it is wrong.
        String good = "[{\"rowNum\":3,\"taxexemcode\":\"0001129999\",\"totalrevenueincltax\":\"106\",\"fprevenueincltax\":\"100\","
                + "\"loanrevenueincltax\":\"6\",\"totalrevenueexcltax\":\"100\",\"fprevenueexcltax\":\"100\",\"totalcostexcltax\":\"50\",\"fpcostexcltax\":\"50\"}]";
        // 500 against a single part of 100 breaks the incl.-tax sum, logged under entry row 9.
        String wrongTotal = "[{\"rowNum\":9,\"totalrevenueincltax\":\"500\",\"fprevenueincltax\":\"100\"}]";
        String unknownCode = "[{\"rowNum\":12,\"taxexemcode\":\"9999\"}]";
        ImportLogger logger = new ImportLogger();
        new FpisaAccountImportPlugin().importData(ctx, List.of(
                bill(2, "A", "Org A", "2026-10-01", "2026-10-31", good),       // licence refused
                bill(4, "B", "Wrong name", "2026-10-01", "2026-10-31", good),  // name differs from the org's
                bill(6, "Z", "", "2026-10-01", "2026-10-15", good),            // not a whole month
                bill(8, "Z", "", "2026-10-01", "2026-10-31", wrongTotal),
                bill(10, "Z", "", "2026-10-01", "2026-10-31", unknownCode),    // same org and period as row 8
                bill(11, "Z", "", "2026-09-01", "2026-09-30", unknownCode)), logger);
        // Logs are keyed by row number, and each value lists that row's messages in order.
        Map<Integer, List<String>> logs = logger.getLogs();
        assertEquals("A组织未激活税务云许可", logs.get(2).get(0));
        assertEquals("请确认税务组织名称是否正确。", logs.get(4).get(0));
        assertEquals("所属税期应该为整月", logs.get(6).get(0));
        assertEquals("总销售额或者总成本计算错误，请再次确认。", logs.get(9).get(0));
        assertEquals("减免性质代码未维护在系统中，请维护后再导入。", logs.get(12).get(0));
        // Row 10 repeats row 8's org and period, so the duplicate-period message comes first. Its
        // bad deduction code is also logged under entry row 12.
        assertTrue(logs.get(10).get(0).startsWith("此税务组织的所属税期已导入台账"));
        // Six bills and six failures: the count is one per failed bill, not one per message.
        assertEquals(6, logger.getFailCount());
        assertTrue(DataStore.all("tcvat_fpisa").isEmpty());
    }

    @Test
    void revenueExclTaxBelowItsPartsIsRefused() {
        // The excl.-tax total of 100 is below its part of 300, which is refused just like a total
        // above its parts.
        String lowTotal = "[{\"rowNum\":3,\"totalrevenueexcltax\":\"100\",\"fprevenueexcltax\":\"300\"}]";
        ImportContext ctx = new ImportContext("tcvat_fpisa");
        ctx.getOption().put("importtype", "new");
        ImportLogger logger = new ImportLogger();
        new FpisaAccountImportPlugin().importData(ctx, List.of(bill(2, "Z", "", "2026-10-01", "2026-10-31", lowTotal)), logger);
        // The error is keyed by the entry's rowNum 3, not the bill's row 2.
        assertEquals("总销售额或者总成本计算错误，请再次确认。", logger.getLogs().get(3).get(0));
        assertTrue(DataStore.all("tcvat_fpisa").isEmpty());
    }

    @Test
    void saveNeedsATaxMainOrg() {
        // fromMap only builds the object from the entity's metadata; nothing is stored until the
        // save runs.
        DynamicObject ok = DataStore.fromMap(kd.bos.entity.EntityMetadataCache.getDataEntityType("tcvat_fpisa"),
                Map.of("org", Map.of("id", 100L), "periodfrom", "2026-10-01", "periodto", "2026-10-31"));
        DynamicObject bad = DataStore.fromMap(kd.bos.entity.EntityMetadataCache.getDataEntityType("tcvat_fpisa"),
                Map.of("org", Map.of("id", 101L), "periodfrom", "2026-10-01", "periodto", "2026-10-31"));
        // Org 101 has no tax main, so the whole save fails and even the valid object is not
        // written.
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcvat_fpisa", new DynamicObject[]{ok, bad}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(DataStore.all("tcvat_fpisa").isEmpty());
        // Saved alone, the org-100 object passes and becomes the only stored ledger.
        assertTrue(OperationServiceHelper.executeOperate("save", "tcvat_fpisa", new DynamicObject[]{ok}, OperateOption.create()).isSuccess());
        assertEquals(100L, DataStore.all("tcvat_fpisa").get(0).getDynamicObject("org").getLong("id"));
    }

    /** The ledger list shows one row per bill and income type: the bill's entry lines of that type added up. */
    @Test
    void listMergesEntryLinesByBillAndIncomeType() {
        // Bill 21 has two "mssr" lines and one "bzsr" line. The mssr lines merge to 106+53=159
        // incl. tax, 100+50=150 excl. tax and 40+20=60 cost.
        DataStore.put("tcvat_fpisa", Map.of("id", 21L, "org", Map.of("id", 100L), "periodfrom", "2026-09-01", "periodto", "2026-09-30",
                "entryentity", List.of(line("mssr", 106, 100, 40), line("mssr", 53, 50, 20), line("bzsr", 212, 200, 0))));
        DataStore.put("tcvat_fpisa", Map.of("id", 22L, "org", Map.of("id", 100L), "periodfrom", "2026-08-01", "periodto", "2026-08-31",
                "entryentity", List.of(line("mssr", 318, 0, 0))));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_fpisa");
        HostListView list = (HostListView) FormHost.open(parameter);
        List<DynamicObject> rows = list.rows();
        // Three rows: 22/mssr, 21/mssr and 21/bzsr, with bill 22 listed before bill 21.
        assertEquals(3, rows.size());
        assertEquals("22mssr", rows.get(0).getString("id") + rows.get(0).getString("entryentity.incometype"));
        assertEquals("21mssr", rows.get(1).getString("id") + rows.get(1).getString("entryentity.incometype"));
        assertEquals(0, new java.math.BigDecimal("159").compareTo(rows.get(1).getBigDecimal("entryentity.totalrevenueincltax")));
        assertEquals(0, new java.math.BigDecimal("60").compareTo(rows.get(1).getBigDecimal("entryentity.totalcostexcltax")));
        assertEquals("bzsr", rows.get(2).getString("entryentity.incometype"));
        // At least one merged row displays its excl.-tax revenue as the dash placeholder, seen
        // through the field events FormHost recorded.
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("entryentity.totalrevenueexcltax=——")));
    }

    /**
     * Amounts are given as ints; the list still returns them as BigDecimal, as the compareTo
     * checks above show.
     */
    private static Map<String, Object> line(String incomeType, int inclTax, int exclTax, int cost) {
        return Map.of("incometype", incomeType, "totalrevenueincltax", inclTax, "totalrevenueexcltax", exclTax, "totalcostexcltax", cost);
    }
}
