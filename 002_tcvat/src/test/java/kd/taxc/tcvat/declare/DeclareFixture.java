/*
 * Shared setup for the declaration tests. reset clears DataStore and FormHost, makes org 100 the
 * request's org and recreates t_j3_sales with October 2026 sales, output and input tax. It also
 * registers orgs 100 and 101 as tax orgs paying VAT monthly as general taxpayers. The cell helpers
 * build the template's formulas, template stores them, and october gives the form parameters for
 * one org's October period.
 */
package kd.taxc.tcvat.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

/** Two general taxpayers (orgs 100, 101, monthly VAT), their October sales in SQL, and a VAT declaration template. */
final class DeclareFixture {

    /**
     * This is the id of the template that template() stores; tests put other templates under other
     * ids.
     */
    static final long TEMPLATE = 900L;

    private DeclareFixture() {
    }

    static void reset() {
        DataStore.clear();
        FormHost.clear();
        // Code that takes the current org from the request context sees org 100.
        RequestContext.get().setOrgId(100L);
        DB.execute(DBRoute.of("taxc"), "drop table if exists t_j3_sales");
        DB.execute(DBRoute.of("taxc"), "create table t_j3_sales (orgid bigint, period varchar(7), xse decimal(18,2), xxse decimal(18,2), jxse decimal(18,2))");
        DB.execute(DBRoute.of("taxc"), "insert into t_j3_sales values (100, '2026-10', 1000.00, 130.00, 52.50), (101, '2026-10', 2000.00, 260.00, 300.00)");
        for (long org = 100; org <= 101; org++) {
            String name = org == 100 ? "Org A" : "Org B";
            // substring(4) cuts "Org A" to "A" and "Org B" to "B" for the number.
            DataStore.put("bos_org", Map.of("id", org, "name", name, "number", name.substring(4)));
            DataStore.put("bastax_taxorg", Map.of("id", org, "org", Map.of("id", org), "name", name, "status", "1",
                    "unifiedsocialcode", "9111" + org, "taxpayer", name + " Ltd"));
            DataStore.put("tctb_tax_main", Map.of("id", org - 99, "orgid", Map.of("id", org), "enable", "1", "status", "C",
                    "istaxpayer", "1", "categoryentryentity", List.of(Map.of("taxtype", Map.of("id", 1L),
                            "taxpayertype", "ybnsr", "deadline", "aysb", "enable", "1"))));
            DataStore.put("tctb_tax_change_record", Map.of("id", org - 89, "maintableid", org - 99, "taxtype", "zzs",
                    "enable", "1", "taxpayertype", "ybnsr", "deadline", "aysb", "taxstartdate", "2020-01-01"));
        }
    }

    static Map<String, Object> cell(String key, String formula) {
        return Map.of("cellkey", key, "formula", formula);
    }

    static String sales(String column) {
        // #orgid and #startPeriod stay as placeholders for the engine to fill, and the period has
        // to match rows stored as '2026-10'.
        return "{M[select " + column + " from t_j3_sales where orgid = #orgid and period = '#startPeriod']}";
    }

    /** The main-table cells: sales, output and input tax, tax payable (never below 0) and tax due. */
    static List<Map<String, Object>> mainCells() {
        List<Map<String, Object>> cells = new ArrayList<>();
        cells.add(cell("tcvat_ybnsr_zb#1#asysljsxse", sales("xse")));
        cells.add(cell("tcvat_ybnsr_zb#1#xxse", sales("xxse")));
        cells.add(cell("tcvat_ybnsr_zb#1#jxse", sales("jxse")));
        // For org 100, 130.00 - 52.50 = 77.50; for org 101, 260.00 - 300.00 = -40, which MAX keeps
        // at 0.
        cells.add(cell("tcvat_ybnsr_zb#1#ynsehj", "MAX({Q[tcvat_ybnsr_zb#1#xxse]} - {Q[tcvat_ybnsr_zb#1#jxse]}, 0)"));
        cells.add(cell("tcvat_ybnsr_zb#1#bqybtse", "{Q[tcvat_ybnsr_zb#1#ynsehj]}"));
        return cells;
    }

    static void template(String type, List<Map<String, Object>> cells, List<Map<String, Object>> dynRows) {
        // A HashMap is used because dynRows is added separately and Map.of would reject a null
        // list.
        Map<String, Object> t = new HashMap<>(Map.of("id", TEMPLATE, "number", "VAT202206", "type", type,
                "startdate", "2022-01-01", "enable", "1", "cellentity", cells));
        t.put("dynrowentity", dynRows);
        DataStore.put("bdtaxr_template_main", t);
    }

    static Map<String, Object> october(String org) {
        // The map is returned mutable so a test can change or add parameters, and the period is
        // fixed at October 2026.
        return new HashMap<>(Map.of("orgid", org, "readonly", true, "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
    }
}
