/*
 * Tests declaration generation in DeclareEngineServiceImpl, first through dispatch, which answers
 * failure, and then by calling its private createSBB reflectively for October 2026. setUp builds
 * SQL table t_j3_sales with output and input tax for orgs 100 and 101 and registers both as
 * monthly general VAT taxpayers. It also stores a template whose cells fetch xxse and jxse by SQL
 * and compute ynse as MAX(xxse - jxse, 0).
 */
package kd.taxc.tcvat.mservice.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.EngineResponse;

class DeclareServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Dropping before creating lets setUp run before every test without a duplicate-table
        // error.
        DB.execute(DBRoute.of("taxc"), "drop table if exists t_j3_sales");
        DB.execute(DBRoute.of("taxc"), "create table t_j3_sales (orgid bigint, period varchar(7), xxse decimal(18,2), jxse decimal(18,2))");
        // For org 100, 130.00 - 52.50 = 77.50 is payable; for org 101, 260.00 - 300.00 is
        // negative, so MAX yields 0.
        DB.execute(DBRoute.of("taxc"), "insert into t_j3_sales values (100, '2026-10', 130.00, 52.50), (101, '2026-10', 260.00, 300.00)");
        for (long org = 100; org <= 101; org++) {
            DataStore.put("bos_org", Map.of("id", org, "name", "Org " + org));
            // Tax main ids are org - 99 (1, 2) and change record ids are org - 89 (11, 12), with
            // maintableid pointing back at the tax main.
            DataStore.put("tctb_tax_main", Map.of("id", org - 99, "orgid", Map.of("id", org), "enable", "1", "istaxpayer", "1",
                    "categoryentryentity", List.of(Map.of("taxtype", Map.of("id", 1L), "taxpayertype", "ybnsr", "deadline", "aysb", "enable", "1"))));
            DataStore.put("tctb_tax_change_record", Map.of("id", org - 89, "maintableid", org - 99, "taxtype", "zzs", "enable", "1",
                    "taxpayertype", "ybnsr", "deadline", "aysb", "taxstartdate", "2020-01-01"));
        }
        // The placeholders #orgid and #startPeriod are filled per org and period; the quoted
        // period has to come out as '2026-10' to match the table's rows.
        String sql = "{M[select %s from t_j3_sales where orgid = #orgid and period = '#startPeriod']}";
        DataStore.put("bdtaxr_template_main", Map.of("id", 900L, "number", "VAT202206", "type", "zzsybnsr", "startdate", "2022-01-01",
                "enable", "1", "cellentity", List.of(Map.of("cellkey", "tcvat_ybnsr_zb#1#xxse", "formula", String.format(sql, "xxse")),
                        Map.of("cellkey", "tcvat_ybnsr_zb#1#jxse", "formula", String.format(sql, "jxse")),
                        Map.of("cellkey", "tcvat_ybnsr_zb#1#ynse", "formula", "MAX({Q[tcvat_ybnsr_zb#1#xxse]} - {Q[tcvat_ybnsr_zb#1#jxse]}, 0)"))));
    }

    private static EngineResponse createSbb(String org) throws Exception {
        // The private method is looked up by its exact parameter list, so renaming it or changing
        // its signature makes every test here fail with NoSuchMethodException.
        Method m = DeclareEngineServiceImpl.class.getDeclaredMethod("createSBB", String.class, EngineResponse.class,
                Date.class, Date.class, String.class, boolean.class);
        m.setAccessible(true);
        // Method.invoke wraps any exception thrown inside createSBB in an
        // InvocationTargetException, which is why the last test reads getCause().
        return (EngineResponse) m.invoke(new DeclareEngineServiceImpl(), org, new EngineResponse(),
                DateUtils.stringToDate("2026-10-01"), DateUtils.stringToDate("2026-10-31"), "zzsybnsr", false);
    }

    @Test
    void serviceRefusesWithoutLicenceThenGeneratesEachDeclarationOnce() throws Exception {
        String answer = (String) DispatchServiceHelper.invokeBizService("taxc", "tcvat", "DeclareService", "generate",
                new Object[]{"{\"orgId\":\"100\",\"startDate\":\"2026-10-01\",\"endDate\":\"2026-10-31\"}"});
        assertTrue(answer.contains("\"success\":false"), answer);
        assertTrue(createSbb("100").getSuccess());
        assertTrue(createSbb("101").getSuccess());
        // A second call for org 100 over the same period fails with a message saying no generation
        // is needed, leaving two declarations in total.
        EngineResponse again = createSbb("100");
        assertFalse(again.getSuccess());
        assertTrue(again.getMessage().contains("无需生成"), again.getMessage());
        assertEquals(2, DataStore.all("tcvat_zzs_declare_list").size());
        BigDecimal org100 = DataStore.all("tcvat_ybnsr_zb").stream().filter(r -> "100".equals(r.getString("org.id")))
                .findFirst().get().getBigDecimal("ynse");
        assertEquals(0, new BigDecimal("77.50").compareTo(org100));
    }

    @Test
    void missingTemplateFailsTheGeneration() {
        // This clears setUp's template and gives the tax main no category entries, so the template
        // lookup fails.
        DataStore.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org 100"));
        DataStore.put("tctb_tax_main", Map.of("id", 1L, "orgid", Map.of("id", 100L), "enable", "1"));
        DataStore.put("tctb_tax_change_record", Map.of("id", 11L, "maintableid", 1L, "taxtype", "zzs", "enable", "1",
                "taxpayertype", "ybnsr", "deadline", "aysb", "taxstartdate", "2020-01-01"));
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> createSbb("100"));
        assertTrue(String.valueOf(e.getCause().getMessage()).contains("模板未找到"), String.valueOf(e.getCause()));
    }
}
