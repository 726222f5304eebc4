/*
 * Drives the real-estate sales-confirmation ledger form and the land-price deduction form through
 * the in-memory host, then the ledger's import plugin. Each test starts from one org (id 100), one
 * tax project (200), one stage (300) and two rooms (401 and 402), all put into DataStore by setUp.
 * The ledger tests check per-row derived amounts, header totals on save, and period validation.
 * The land-price test relies on a saved ledger and a land-info record to check area-based sharing,
 * and on a declared-period record to check that save and delete are refused. The import test
 * checks that each bill's stage is matched to its project.
 */
package kd.taxc.tcvat.fdckf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.tcvat.opplugin.account.fdckf.EstateSalesConfirmLedgerImportPlugin;

class EstateSalesLedgerTest {

    /**
     * Registers org 100 as a tax org with a general-taxpayer VAT record that starts in 2020, so
     * forms opened under org 100 find a valid tax registration for 2026 periods.
     */
    static void seedOrg() {
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bastax_taxorg", Map.of("id", 1L, "org", Map.of("id", 100L), "status", "1"));
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("id", 100L), "enable", "1", "istaxpayer", "1",
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("id", 1L), "taxpayertype", "ybnsr", "enable", "1"))));
        DataStore.put("tctb_tax_change_record", Map.of("id", 11L, "maintableid", 10L, "taxtype", "zzs", "enable", "1",
                "taxstartdate", "2020-01-01", "deadLine", "aysb", "taxpayertype", "ybnsr"));
    }

    @BeforeEach
    void setUp() {
        // Both stores are static, so clearing them keeps records and events from earlier tests out
        // of the assertions.
        DataStore.clear();
        FormHost.clear();
        // Forms read the current org from the request context, which is how the ledger defaults
        // its org to 100.
        RequestContext.get().setOrgId(100L);
        seedOrg();
        // Project 200 belongs to tax org 100, which lets the ledger default its project to 200
        // when it opens.
        DataStore.put("bastax_taxproject", Map.of("id", 200L, "number", "P1", "taxorg", 100L, "enable", "1", "status", "C",
                "group", Map.of("_entity", "bastax_projectgroup", "id", 1L)));
        DataStore.put("bastax_projectgroup", Map.of("id", 1L, "number", "001"));
        DataStore.put("bastax_stage", Map.of("id", 300L, "taxproject", 200L, "enable", "1"));
        // The two rooms share stage 300, so choosing that stage fills one entry row per room;
        // 401's area of 88.50 is checked later as the row's dsjrksmj.
        DataStore.put("bastax_room", Map.of("id", 401L, "taxorg", 100L, "taxproject", 200L, "stage", 300L, "roomno", "101", "area", new BigDecimal("88.50")));
        DataStore.put("bastax_room", Map.of("id", 402L, "taxorg", 100L, "taxproject", 200L, "stage", 300L, "roomno", "102", "area", new BigDecimal("90")));
    }

    @Test
    void ledgerFillsRoomsComputesRowsAndSavesTotals() {
        HostFormView view = FormHost.open("tcvat_fdc_xsqr_tz");
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(200L, ((DynamicObject) view.getModel().getValue("project")).getLong("id"));
        view.setValue("skssqq", DataStore.toDate("2026-10-01"));
        view.setValue("skssqz", DataStore.toDate("2026-10-31"));
        // The period is set before the stage, so the room fill happens with a complete whole-month
        // period already in place.
        view.setValue("stage", 300L);
        // Two rows, one for each of rooms 401 and 402 under stage 300.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        view.setValue("qyjebhs", new BigDecimal("1000"), 0);
        view.setValue("dqkpxse", new BigDecimal("150"), 0);
        view.setValue("dqqrxse", new BigDecimal("400"), 0);
        view.setValue("dqqrxse", new BigDecimal("300"), 1);
        // dqwkpxse of row 0 is dqqrxse minus dqkpxse: 400 - 150 = 250.
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) view.getModel().getValue("dqwkpxse", 0)));
        // dqqrxsebl of row 0 is dqqrxse over qyjebhs: 400 / 1000 = 0.4.
        assertEquals(0, new BigDecimal("0.4").compareTo((BigDecimal) view.getModel().getValue("dqqrxsebl", 0)));
        OperationResult result = view.invoke("save");
        System.out.println(FormHost.events());
        assertTrue(result.isSuccess());
        DynamicObject saved = DataStore.all("tcvat_fdc_xsqr_tz").get(0);
        // The header totals sum both rows: dqqrxsehj 400 + 300 = 700.
        assertEquals(0, new BigDecimal("700").compareTo(saved.getBigDecimal("dqqrxsehj")));
        assertEquals(0, new BigDecimal("150").compareTo(saved.getBigDecimal("dqkpxsehj")));
        // dqwkpxsehj is 250 from row 0 plus 300 from row 1, which has no dqkpxse, giving 550.
        assertEquals(0, new BigDecimal("550").compareTo(saved.getBigDecimal("dqwkpxsehj")));
        // The row keeps the area copied from room 401 when the stage filled the rows.
        assertEquals(0, new BigDecimal("88.50").compareTo(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("dsjrksmj")));
    }

    @Test
    void saveRefusesAPeriodThatIsNotAWholeMonth() {
        HostFormView view = FormHost.open("tcvat_fdc_xsqr_tz");
        view.setValue("stage", 300L);
        view.setValue("skssqq", DataStore.toDate("2026-10-01"));
        // 1 to 15 October is neither a full month nor a full quarter, so the period check fires as
        // soon as the end date changes.
        view.setValue("skssqz", DataStore.toDate("2026-10-15"));
        // The warning is already in the event log before save; the assertion matches a substring
        // of the message text.
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("自然月或自然季")));
        OperationResult r = view.invoke("save");
        System.out.println(FormHost.events());
        assertFalse(r.isSuccess());
        // A refused save leaves the ledger store empty.
        assertTrue(DataStore.all("tcvat_fdc_xsqr_tz").isEmpty());
    }

    @Test
    void landPriceDeductionSharesLandPriceByConfirmedAreaAndRefusesADeclaredPeriod() {
        // A saved October ledger for stage 300 supplies each room's dsjrksmj and dqqrxsebl, which
        // the deduction form reads to get the confirmed area.
        DataStore.put("tcvat_fdc_xsqr_tz", Map.of("id", 600L, "org", Map.of("id", 100L), "project", Map.of("id", 200L), "stage", Map.of("id", 300L),
                "skssqq", "2026-10-01", "skssqz", "2026-10-31", "entryentity", List.of(
                        Map.of("room", Map.of("id", 401L), "dsjrksmj", new BigDecimal("88.5"), "dqqrxsebl", new BigDecimal("0.4")),
                        Map.of("room", Map.of("id", 402L), "dsjrksmj", new BigDecimal("90"), "dqqrxsebl", new BigDecimal("0.5")))));
        // The land-info entry for stage 300 holds 1000 as dsjrzksmj1 and 500000 as yxdjtdjkhj1,
        // and the later figures are shares of these.
        DataStore.put("tdm_develop_land_info", Map.of("id", 800L, "stage", 300L, "entryentity", List.of(
                Map.of("bgdjsq", "2026-01-01", "dsjrzksmj1", new BigDecimal("1000"), "yxdjtdjkhj1", new BigDecimal("500000")))));
        HostFormView view = FormHost.open("tcvat_fdc_djdjxx_tz");
        view.setValue("skssqq", DataStore.toDate("2026-10-01"));
        view.setValue("skssqz", DataStore.toDate("2026-10-31"));
        view.setValue("stage", 300L);
        // The form looks up land info by the chosen stage, so record 800 is attached once the
        // stage is set.
        assertEquals(800L, ((DynamicObject) view.getModel().getValue("devlandinfo")).getLong("id"));
        // 88.5 * 0.4 + 90 * 0.5 = 80.4 of 1000 square metres: 80.4 * 500000 / 1000
        assertEquals(0, new BigDecimal("40200").compareTo((BigDecimal) view.getModel().getValue("dqydjtdjk", 0)));
        // sykdjjrksmj is the total 1000 minus the confirmed 80.4, which gives 919.6.
        assertEquals(0, new BigDecimal("919.6").compareTo((BigDecimal) view.getModel().getValue("sykdjjrksmj", 0)));
        view.setValue("dqsjdjtdjk", new BigDecimal("40000"), 0);
        // sykdjtdjk is the full 500000 minus dqsjdjtdjk 40000, which gives 460000.
        assertEquals(0, new BigDecimal("460000").compareTo((BigDecimal) view.getModel().getValue("sykdjtdjk", 0)));
        assertTrue(view.invoke("save").isSuccess());
        // A tcvat_nsrxx record marked declared for org 100 and the same October period makes that
        // period locked.
        DataStore.put("tcvat_nsrxx", Map.of("id", 900L, "org", 100L, "type", "zzsybnsr", "skssqq", "2026-10-01", "skssqz", "2026-10-31",
                "declarestatus", "declared"));
        OperationResult refused = view.invoke("save");
        // The first error of the refused save carries the declared-period message.
        assertEquals("该期数据已申报，无法保存。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // Delete is refused for the declared period as well.
        assertFalse(view.invoke("delete").isSuccess());
    }

    @Test
    void importMatchesTheStageByProjectComputesRowsAndSaves() {
        // A second project, P2 (id 201), is added so that a bill can name a project the stage does
        // not belong to.
        DataStore.put("bastax_taxproject", Map.of("id", 201L, "number", "P2", "taxorg", 100L));
        // Stage 300 gets number S1 and a reference to project 200, which the import plugin matches
        // by number against the bill's project.
        DataStore.put("bastax_stage", Map.of("id", 300L, "number", "S1", "taxproject", Map.of("_entity", "bastax_taxproject", "id", 200L), "enable", "1"));
        String head = "{\"org\":{\"number\":\"A\"},\"skssqq\":\"2026-10-01\",\"skssqz\":\"2026-10-31\",";
        String rows = "\"entryentity\":[{\"room\":{\"id\":401},\"qyjebhs\":\"1000\",\"dqqrxse\":\"400\",\"dqkpxse\":\"150\"}]}";
        ImportLogger logger = new ImportLogger();
        // Every bill has the same head and rows and differs only in project and stage numbers; the
        // second argument of each ImportBillData is the key its errors are logged under (2, 3 and
        // 4).
        new EstateSalesConfirmLedgerImportPlugin().importData(new ImportContext("tcvat_fdc_xsqr_tz"), List.of(
                new ImportBillData(JSON.parseObject(head + "\"project\":{\"number\":\"P1\"},\"stage\":{\"number\":\"S1\"}," + rows), 2, null),
                new ImportBillData(JSON.parseObject(head + "\"project\":{\"number\":\"P1\"},\"stage\":{\"number\":\"S9\"}," + rows), 3, null),
                new ImportBillData(JSON.parseObject(head + "\"project\":{\"number\":\"P2\"},\"stage\":{\"number\":\"S1\"}," + rows), 4, null)), logger);
        // Bill 3 names stage S9, which no stage record carries.
        assertEquals("此工程项目分期编码在系统中不存在，请检查。", logger.getLogs().get(3).get(0));
        // Bill 4 pairs stage S1, which belongs to project 200, with project P2, which is 201.
        assertEquals("此工程项目分期与填写的税务项目不匹配，请检查。", logger.getLogs().get(4).get(0));
        List<DynamicObject> saved = DataStore.all("tcvat_fdc_xsqr_tz");
        // Only bill 2 passes both checks and is saved.
        assertEquals(1, saved.size());
        DynamicObject row = saved.get(0).getDynamicObjectCollection("entryentity").get(0);
        // The imported row is computed as the form would compute it: 400 / 1000 = 0.4.
        assertEquals(0, new BigDecimal("0.4").compareTo(row.getBigDecimal("dqqrxsebl")));
        // ljwkpxse is 400 - 150 = 250, the same as the one row's dqwkpxse, so the header
        // dqwkpxsehj below is also 250.
        assertEquals(0, new BigDecimal("250").compareTo(row.getBigDecimal("ljwkpxse")));
        // The area comes from room 401, even though the import row sets only the room id.
        assertEquals(0, new BigDecimal("88.50").compareTo(row.getBigDecimal("dsjrksmj")));
        assertEquals(0, new BigDecimal("250").compareTo(saved.get(0).getBigDecimal("dqwkpxsehj")));
    }
}
