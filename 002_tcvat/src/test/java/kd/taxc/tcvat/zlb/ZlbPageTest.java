/*
 * Tests the zlb excerpt pages for draft purpose sjjt, and the two Ybhz calculation services,
 * against the in-memory stores and an H2 table. setUp seeds organization 100, the ybnsr and xgmnsr
 * draft template types as ids 31 and 32, and one October 2026 declaration row per type, so each
 * excerpt writes its jtynsesum to its own row. The ybnsr test computes cells from a template whose
 * formulas query the table, and the xgm test feeds ready cells through the page cache. The other
 * two tests call the services directly and inspect the saved rows.
 */
package kd.taxc.tcvat.zlb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;

class ZlbPageTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 31L, "number", "draft_zzsybnsr_sjjt"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 32L, "number", "draft_zzsxgmnsr_sjjt"));
        for (long id = 1; id <= 2; id++) {
            // Declaration row 1 points at template type 31 and row 2 at type 32, which is how the
            // assertions tell the ybnsr total from the xgmnsr one.
            DataStore.put("tpo_declare_main_tsd", Map.of("id", id, "org", 100L, "templatetype", Map.of("_entity", "bdtaxr_template_type", "id", 30L + id),
                    "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        }
    }

    /** Cells already in the draft's cache (no template for the type): the excerpt page is called back by hand. */
    private static HostFormView openZlb(String formId, String templateType, Map<String, String> cells) {
        IPageCache draftCache = FormHost.portal().getPageCache();
        CacheUtils.getInstance().setDataResult(draftCache, cells);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("draftpurpose", "sjjt");
        parameter.setCustomParam("templatetype", templateType);
        parameter.setCustomParam("orgid", "100");
        parameter.setCustomParam("skssqq", "2026-10-01");
        parameter.setCustomParam("skssqz", "2026-10-31");
        HostFormView view = FormHost.open(parameter);
        view.addClientCallBack("refreshzlb");
        view.runClientCallBacks();
        return view;
    }

    private static BigDecimal amount(HostFormView view, String key) {
        return (BigDecimal) view.getModel().getValue(key);
    }

    /** The declaration page fills the excerpt template from the draft figures and calls the excerpt page back. */
    @Test
    void ybnsrExcerptSumsCellsAndWritesAccrualTotal() {
        // Dropping the table first lets create table succeed even if an earlier run left it
        // behind.
        DB.execute(DBRoute.of("taxc"), "drop table if exists t_zlb_vat");
        DB.execute(DBRoute.of("taxc"), "create table t_zlb_vat (orgid bigint, period varchar(7), col varchar(20), val decimal(18,2))");
        // For 2026-10, organization 100 has xse 800, jzjtxse 200, ynse 45.5, jzjtynse 4.5, yjse
        // 5.5 and jzjtyjse -0.5; the organization 101 row must be excluded by the orgid filter.
        DB.execute(DBRoute.of("taxc"), "insert into t_zlb_vat values (100, '2026-10', 'xse', 800), (100, '2026-10', 'jzjtxse', 200),"
                + " (100, '2026-10', 'ynse', 45.5), (100, '2026-10', 'jzjtynse', 4.5), (100, '2026-10', 'yjse', 5.5),"
                + " (100, '2026-10', 'jzjtyjse', -0.5), (101, '2026-10', 'xse', 9000)");
        String t = "tcvat_zlb_ybnsr#";
        Map<String, String> formulas = new LinkedHashMap<>();
        for (String[] c : new String[][]{{"5#ybxm", "xse"}, {"5#jzjtxm", "jzjtxse"}, {"29#ybxm", "ynse"}, {"29#jzjtxm", "jzjtynse"},
                {"24#ybxm", "yjse"}, {"24#jzjtxm", "jzjtyjse"}}) {
            // The query only matches the inserted rows if #orgid becomes 100 and #startPeriod
            // becomes 2026-10, the year and month of skssqq.
            formulas.put(t + c[0], "{M[select val from t_zlb_vat where orgid = #orgid and period = '#startPeriod' and col = '" + c[1] + "']}");
        }
        for (String col : new String[]{"ybxm", "jzjtxm"}) {
            // Row 34 is row 29 minus row 24 in each column: ybxm is 45.5 - 5.5 = 40 and jzjtxm is
            // 4.5 - (-0.5) = 5.
            formulas.put(t + "34#" + col, "{Q[" + t + "29#" + col + "]} - {Q[" + t + "24#" + col + "]}");
        }
        // Tax due across both columns is 40 + 5 = 45, of which rows 42, 50 and 58 take 7, 3 and 2
        // percent: 3.15, 1.35 and 0.90.
        String due = "({Q[" + t + "34#ybxm]} + {Q[" + t + "34#jzjtxm]})";
        formulas.put(t + "42#ybxm", due + " * 0.07");
        formulas.put(t + "50#ybxm", due + " * 0.03");
        formulas.put(t + "58#ybxm", due + " * 0.02");
        List<Map<String, Object>> cells = new ArrayList<>();
        formulas.forEach((k, f) -> cells.add(Map.of("cellkey", k, "formula", f)));
        DataStore.put("bdtaxr_template_main", Map.of("id", 41L, "number", "ZLB_YBNSR_SJJT", "type", "draft_zzsybnsr_sjjt",
                "startdate", "2022-01-01", "enable", "1", "cellentity", cells));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_zlb_ybnsr");
        parameter.setCustomParams(new HashMap<>(Map.of("draftpurpose", "sjjt", "templatetype", "draft_zzsybnsr_sjjt",
                "orgid", "100", "skssqq", "2026-10-01", "skssqz", "2026-10-31")));
        HostFormView view = FormHost.open(parameter);
        // The expected totals are xsehj 800 + 200 = 1000 and ynse 45.5 + 4.5 = 50, with rate sfl
        // 50 / 1000 shown as 5.00%.
        assertEquals(0, new BigDecimal("1000").compareTo(amount(view, "xsehj")));
        assertEquals(0, new BigDecimal("50").compareTo(amount(view, "ynse")));
        assertEquals("5.00%", view.getModel().getValue("sfl"));
        assertEquals("bdtaxr_declare_old", view.lastShown().getFormId());
        // The accrual total 50.40 = 45 + 3.15 + 1.35 + 0.90 lands on declaration row 1 (type 31),
        // while row 2 (type 32) stays zero.
        assertEquals(0, new BigDecimal("50.40").compareTo(DataStore.find("tpo_declare_main_tsd", 1L).getBigDecimal("jtynsesum")));
        assertEquals(0, BigDecimal.ZERO.compareTo(DataStore.find("tpo_declare_main_tsd", 2L).getBigDecimal("jtynsesum")));
    }

    @Test
    void fixedRatioApportionGivesNoTaxToABranchThatDoesNotDeclare() {
        DataStore.put("tctb_org_group_latest", Map.of("id", 700L, "status", "2", "taxtype", "zzs", "effectdate", "2020-01-01",
                "orgrow", List.of(Map.of("orgid", Map.of("id", 100L), "declaration", "2", "levelname", "1"))));
        List<Map<String, Object>> entries = new ArrayList<>();
        // Branch b gets tax org id b + 100, a summary with taxamount 1000, and an entry whose
        // issuesbb is true only for 101.
        for (long b : new long[]{101L, 102L}) {
            DataStore.put("bastax_taxorg", Map.of("id", b + 100, "org", Map.of("id", b)));
            DataStore.put("tcvat_hz_account_summary", Map.of("id", b - 80, "org", Map.of("id", 100L), "suborg", b, "taxpayertype", "zzsybnsr_ybhz",
                    "startdate", "2026-10-01", "enddate", "2026-10-31", "taxamount", new BigDecimal("1000")));
            entries.add(Map.of("assignorg", Map.of("_entity", "bastax_taxorg", "id", b + 100), "levelname", "2", "hzdeclaretype", "1", "issuesbb", b == 101L));
        }
        // A fixed ratio of 0.4 on branch taxamount 1000 gives 400, the amount expected on branch
        // 101's bill.
        DataStore.put("tcvat_ybhz_policy_confirm", Map.of("id", 503L, "orgid", 100L, "draftpurpose", "nssb", "startdate", "2026-10-01",
                "enddate", "2026-10-31", "prelevyrate", "1", "fixedratio", new BigDecimal("0.4"), "hzentryentity", entries));
        YbhzZlbCalculateService.calculateSkftZlb(Map.of("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "100"), "100", "2026-10-01", "2026-10-31", "zzsybnsr_ybhz");
        List<DynamicObject> bills = DataStore.all("tcvat_zlb_apportbill");
        assertEquals(2, bills.size());
        // get(0) is taken as branch 101's bill and get(1) as branch 102's; branch 102's issuesbb
        // is false and its tax is expected to be zero.
        assertEquals(0, new BigDecimal("400").compareTo(bills.get(0).getBigDecimal("ynse")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bills.get(1).getBigDecimal("ynse")));
    }

    @Test
    void xgmExcerptWithoutSalesShowsZeroRate() {
        Map<String, String> cells = new HashMap<>();
        cells.put("tcvat_zlb_xgmnsr#3#hj", "30");
        cells.put("tcvat_zlb_xgmnsr#17#hj", "2.1");
        cells.put("tcvat_zlb_xgmnsr#24#hj", "0.9");
        HostFormView view = openZlb("tcvat_zlb_xgmnsr", "draft_zzsxgmnsr_sjjt", cells);
        // With no sales cell, the rate is expected as 0.00%, and the accrual total 30 + 2.1 + 0.9
        // = 33 goes to declaration row 2 (type 32).
        assertEquals("0.00%", view.getModel().getValue("sfl"));
        assertEquals("draft_zzsxgmnsr_sjjt", FormHost.portal().getPageCache().get("templatetype"));
        assertEquals(0, new BigDecimal("33").compareTo(DataStore.find("tpo_declare_main_tsd", 2L).getBigDecimal("jtynsesum")));
    }

    @Test
    void summaryRow31IsTaxDueLessTaxPaidPerColumnAndIsSaved() {
        // A HashMap is used because calculate writes its results back into this map, which the
        // assertions then read.
        Map<String, String> cells = new HashMap<>();
        cells.put("tcvat_nsrxx#1#id", "900");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "120.456");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#24#ybxm", "20");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm", "5");
        cells.put("tcvat_ybnsr_zb#1#other", "7");
        YbhzTaxCalculateService.calculate(cells, "100", "2026-10-01", "2026-10-31");
        // Row 31 is row 29 minus row 24 in each column: ybxm is 120.456 - 20 = 100.456, kept to
        // two places as 100.46, and jzjtxm has no row 24 cell so it gives 5.00.
        assertEquals("100.46", cells.get("tcvat_zlb_zzsybnsr_ybhz#31#ybxm"));
        assertEquals("5.00", cells.get("tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"));
        DynamicObject row31 = DataStore.all("tcvat_zlb_zzsybnsr_ybhz").stream().filter(r -> "31".equals(r.getString("ewblxh"))).findFirst().get();
        // The tcvat_nsrxx#1#id cell value 900 is expected to be saved as the row's sbbid.
        assertEquals(900L, row31.getLong("sbbid"));
        assertEquals(0, new BigDecimal("100.46").compareTo(row31.getBigDecimal("ybxm")));
        // Three rows are expected in the ybhz table, and the tcvat_ybnsr_zb cell passed in must
        // not be saved as a row.
        assertEquals(3, DataStore.all("tcvat_zlb_zzsybnsr_ybhz").size());
        assertTrue(DataStore.all("tcvat_ybnsr_zb").isEmpty());
    }
}
