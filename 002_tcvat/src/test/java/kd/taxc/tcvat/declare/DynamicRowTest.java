/*
 * Drives the VAT declaration and draft screens end to end and checks the cell values they produce.
 * Each test seeds DataStore records, database tables and template definitions through
 * DeclareFixture, opens the declaration form (or, once, the NCP draft form), and reads back a flat
 * map whose keys have the form entity#row#field or entity#field. setUp gives every test the same
 * base: September reduction balances, October reduction lines, an October branch allocation
 * record, and a template whose formulas chain across rows. Individual tests either assert on that
 * base or redefine the template and add records before calling declare.
 */
package kd.taxc.tcvat.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.bos.host.HostFormView;

/** The declaration template's dynamic rows and custom formulas, filled when the declaration screen opens. */
class DynamicRowTest {

    /**
     * Serves both as the DataStore entity for reduction item rows and as the key prefix of those
     * rows in the declaration data, so JSXM + "#2#qcye" names the opening balance of the second
     * row.
     */
    private static final String JSXM = "tcvat_ybnsr_jsxm";

    @BeforeEach
    void setUp() {
        // Runs before the tables below are rebuilt, so every test starts from the fixture's base
        // state rather than from what an earlier test left behind.
        DeclareFixture.reset();
        // Dropping first lets the create statements below succeed on every run, even when a
        // previous test already created these tables.
        for (String t : new String[]{"tcvat_account_summary", "tpo_tcvat_taxrateentry", "tcvat_diffdeduct_temp"}) {
            DB.execute(DBRoute.of("taxc"), "drop table if exists " + t);
        }
        // The three tables are created with no rows, so each one exists but is empty when the
        // declaration opens.
        DB.execute(DBRoute.of("taxc"), "create table tcvat_account_summary (org varchar(20), taxperiod varchar(7), jzjt varchar(1), taxmethod varchar(20), taxrate varchar(5), totaltaxamount decimal(18,2), businesstype bigint)");
        DB.execute(DBRoute.of("taxc"), "create table tpo_tcvat_taxrateentry (id bigint, mergecode varchar(10))");
        DB.execute(DBRoute.of("taxc"), "create table tcvat_diffdeduct_temp (org varchar(20), taxperiod varchar(7), jzjt varchar(1), difftype bigint, deductamount decimal(18,2))");
        // September declaration of org 100: one reduction carried forward, one used up
        DataStore.put("tcvat_zzs_declare_list", Map.of("id", 500L, "org", Map.of("id", 100L), "type", "zzsybnsr",
                "skssqq", "2026-09-01", "skssqz", "2026-09-30"));
        // Ties two reduction rows to the September declaration (sbbid 500): code
        // 637413735929075712 closes September with 30 left, code 789806484249687040 closes it with
        // nothing left.
        DataStore.put(JSXM, Map.of("id", 501L, "sbbid", 500L, "swsxdm", 637413735929075712L, "qmye", new BigDecimal("30")));
        DataStore.put(JSXM, Map.of("id", 502L, "sbbid", 500L, "swsxdm", 789806484249687040L, "qmye", BigDecimal.ZERO));
        // The 20 and 15 lines fall in October, the declared month; the 99 line is dated September,
        // so together with its zero closing balance it leaves that third code out of the October
        // rows.
        reduction(510L, "637413735929075712", "2026-10", "20");
        reduction(511L, "789806480298652672", "2026-10", "15");
        reduction(512L, "789806484249687040", "2026-09", "99");
        // October branch allocation under org 100 naming suborg 101; its fpse of 31 reappears as
        // fzjg#1#fpse here and as the row 3 surcharge base in the NCP test.
        DataStore.put("tcvat_ybhz_zlb_jgfpb", Map.of("id", 520L, "org", Map.of("id", 100L), "startdate", "2026-10-01",
                "enddate", "2026-10-31", "declaration", "3", "suborg", 101L, "xssr", new BigDecimal("2000"), "fpse", new BigDecimal("31")));
        // Copied into a new list because the cells below are appended to the fixture's main cells.
        List<Map<String, Object>> cells = new ArrayList<>(DeclareFixture.mainCells());
        cells.add(DeclareFixture.cell("tcvat_ybnsr_zb#1#ynse", "{Q[tcvat_ybnsr_zb#1#ynsehj]}"));
        // Row 1 totals rows 2 and 3, and each of those adds opening balance and new amount: 30 +
        // 20 = 50 and 0 + 15 = 15, so row 1 comes to 65.
        cells.add(DeclareFixture.cell(JSXM + "#1#bqydjse", "{Q[" + JSXM + "#2#bqydjse]} + {Q[" + JSXM + "#3#bqydjse]}"));
        for (int row = 2; row <= 3; row++) {
            cells.add(DeclareFixture.cell(JSXM + "#" + row + "#bqydjse", "{Q[" + JSXM + "#" + row + "#qcye]} + {Q[" + JSXM + "#" + row + "#bqfse]}"));
        }
        // hjxxynse gets the formula DeclareFixture.sales builds for xxse;
        // TcvatFb1kchxxynseCustomFormulaPlugin, attached to row fb1#7, is what the test expects to
        // turn it into kchxxynse 130.
        cells.add(DeclareFixture.cell("tcvat_ybnsr_fb1#7#hjxxynse", DeclareFixture.sales("xxse")));
        // Both cells get the same formula so the test can show that each keeps its own precision:
        // 10 / 3 reads 3.3333 in one and 3.33 in the other.
        cells.add(DeclareFixture.cell("tcvat_ybnsr_trccfhdncp#1#qckcncpsl", "10 / 3"));
        cells.add(DeclareFixture.cell("tcvat_ybnsr_trccfhdncp#1#hddhsl", "10 / 3"));
        // Feeds the row 1 total into the summary table; through
        // VatRtaSumDynamicCustomFormulaPlugin the test expects nszlbd_hj#ybxm_jtje to read 65.
        cells.add(DeclareFixture.cell("nszlbd_zzse_30ybtse#ybxm_jtje", "{Q[" + JSXM + "#1#bqydjse]}"));
        // Two entries share row JSXM#2: the first fetches the reduction rows and attaches their
        // formulas, the second attaches check formulas, and the test asserts that no check# key
        // ends up in the result data.
        DeclareFixture.template("zzsybnsr", cells, List.of(
                Map.of("dynrowno", JSXM + "#2", "plugin", "TcvatJmxmFetchDataPlugin", "formulaplugin", "TcvatJmxmDynamicCustomFormulaPlugin"),
                Map.of("dynrowno", JSXM + "#2", "formulaplugin", "TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin"),
                Map.of("dynrowno", "tcvat_ybnsr_fb1#7", "formulaplugin", "TcvatFb1kchxxynseCustomFormulaPlugin"),
                Map.of("dynrowno", "tcvat_ybqyhzsb_fzjg#1", "plugin", "TcvatHzqyzzsfpbFetchDataPlugin"),
                Map.of("dynrowno", "nszlbd_hj#1", "formulaplugin", "VatRtaSumDynamicCustomFormulaPlugin")));
    }

    /**
     * Records one reduction summary line for org 100 as a general taxpayer on monthly filing;
     * period is YYYY-MM and the code is passed as a string, while JSXM rows store the same code as
     * a long.
     */
    private static void reduction(long id, String code, String period, String amount) {
        DataStore.put("tcvat_taxreduce_summary", Map.of("id", id, "org", Map.of("id", 100L), "taxperiod", period, "deadline", "aysb",
                "taxpayertype", "zzsybnsr", "taxreductionid", code, "currentamount", new BigDecimal(amount)));
    }

    /**
     * Opens the declaration for the fixture's October parameters, takes the "data" custom
     * parameter that the child edit form was shown with, and parses its JSON into cell key → value
     * strings, so a cell that was never filled comes back as null.
     */
    private static Map<String, String> declare(String org) {
        HostFormView view = DeclareReportTest.open("tcvat_declare", DeclareFixture.october(org));
        String data = (String) DeclareReportTest.child(view, "bdtaxr_declare_edit").getFormShowParameter().getCustomParams().get("data");
        return JSON.parseObject(data, Map.class);
    }

    /**
     * compareTo ignores scale, so "50" matches "50.00"; the actual string doubles as the failure
     * message, and a null actual makes new BigDecimal throw, which fails the test as well.
     */
    private static void assertAmount(String expected, String actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual)), actual);
    }

    @Test
    void dynamicRowsAndFormulasFillTheDeclaration() {
        Map<String, String> d = declare("100");
        // reduction rows: last balance 30 + October 20, October 15 alone; a used-up code and a September line stay out
        assertEquals("637413735929075712", d.get(JSXM + "#2#swsxdm"));
        assertAmount("30", d.get(JSXM + "#2#qcye"));
        assertAmount("20", d.get(JSXM + "#2#bqfse"));
        assertEquals("789806480298652672", d.get(JSXM + "#3#swsxdm"));
        assertFalse(d.containsKey(JSXM + "#4#swsxdm"));
        // With enough tax payable, each row is credited its full amount: 30 + 20 = 50 for row 2
        // and 15 for row 3.
        assertAmount("50", d.get(JSXM + "#2#bqsjdjse"));
        assertAmount("15", d.get(JSXM + "#3#bqsjdjse"));
        assertAmount("20", d.get("tcvat_ybnsr_fb4#1#bqfse"));
        // Check formulas must stay out of the submitted data, so no key may start with check#.
        assertFalse(d.keySet().stream().anyMatch(k -> k.startsWith("check#")));
        assertAmount("130", d.get("tcvat_ybnsr_fb1#7#kchxxynse"));
        assertEquals("Org B Ltd", d.get("tcvat_ybqyhzsb_fzjg#1#nsrmc"));
        assertAmount("31", d.get("tcvat_ybqyhzsb_fzjg#1#fpse"));
        assertAmount("65", d.get("nszlbd_hj#ybxm_jtje"));
        // Same formula, different precision: four decimals for the opening stock quantity, two for
        // the deduction rate quantity.
        assertEquals("3.3333", d.get("tcvat_ybnsr_trccfhdncp#1#qckcncpsl"));
        assertEquals("3.33", d.get("tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        // Org 101 has no reduction balances or lines, so its declaration gets no reduction rows at
        // all.
        assertFalse(declare("101").containsKey(JSXM + "#2#swsxdm"));
    }

    @Test
    void reductionsAreCappedByTheTaxPayable() {
        // Rewrites jxse for org 100 in the sales table; with that figure the expected values show
        // only 40 of the 65 claimed can be used, and row 2 takes it all before row 3, which drops
        // to 0.
        DB.execute(DBRoute.of("taxc"), "update t_j3_sales set jxse = 90.00 where orgid = 100");
        Map<String, String> d = declare("100");
        assertAmount("40", d.get(JSXM + "#2#bqsjdjse"));
        assertAmount("0", d.get(JSXM + "#3#bqsjdjse"));
    }

    @Test
    void jilinTaxOfficeKeepsSixDecimals() {
        // Linking this tax office to org 100's tax main record changes rounding: both "10 / 3"
        // cells keep six decimals instead of four and two.
        DataStore.put("bastax_taxoffice", Map.of("id", 7L, "number", "12200000000"));
        DataStore.put("tctb_tax_main", Map.of("id", 1L, "orgid", Map.of("id", 100L), "enable", "1", "istaxpayer", "1",
                "taxoffice", Map.of("_entity", "bastax_taxoffice", "id", 7L),
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("id", 1L), "taxpayertype", "ybnsr", "deadline", "aysb", "enable", "1"))));
        Map<String, String> d = declare("100");
        assertEquals("3.333333", d.get("tcvat_ybnsr_trccfhdncp#1#qckcncpsl"));
        assertEquals("3.333333", d.get("tcvat_ybnsr_trccfhdncp#1#hddhsl"));
    }

    @Test
    void ncpDraftRowsBranchSurchargesAndValueConversion() {
        // A disabled NCP draft template of type ncpdg; the October draft header below points to it
        // and to its template type.
        DataStore.put("bdtaxr_template_main", Map.of("id", 910L, "number", "NCP_HDKC_DG", "type", "ncpdg", "enable", "0"));
        DataStore.put("tpo_template_type", Map.of("id", 911L, "number", "ncpdg"));
        DataStore.put("tpo_declare_main_tsd", Map.of("id", 530L, "org", Map.of("id", 100L), "skssqq", "2026-10-01", "skssqz", "2026-10-31",
                "templateid", Map.of("_entity", "bdtaxr_template_main", "id", 910L), "templatetype", Map.of("_entity", "tpo_template_type", "id", 911L)));
        // Each entry holds dynrowno, cell number and value; two cells belong to the dynamic row
        // jxsejsdgdth#1, the other two are fixed cells with no row number.
        String[][] detail = {{"jxsejsdgdth#1", "jxsejsdgdth#1#jxse_sbcpmc", "7001"}, {"jxsejsdgdth#1", "jxsejsdgdth#1#jxse_sbdh", "1.25"},
                {"", "sjgdyhgdh#sjg_sl", "100"}, {"", "sjgbqxjgdh#sjg_sl", "600"}};
        for (int i = 0; i < detail.length; i++) {
            DataStore.put("tpo_declare_detail_tsd", Map.of("id", 540L + i, "entryid", 530L, "dynrowno", detail[i][0], "index", 1,
                    "cellnumber", detail[i][1], "value", detail[i][2]));
        }
        // Org 101, the suborg of the setUp branch record, gets cswhjssenable on and orgplace
        // "otherarea"; the surcharge rows built from that record give row 3 a base of 31, its
        // fpse.
        DataStore.put("tctb_tax_main", Map.of("id", 2L, "orgid", Map.of("id", 101L), "taxorg", Map.of("_entity", "bastax_taxorg", "id", 101L),
                "enable", "1", "categoryentryentity", List.of(Map.of("taxtype", Map.of("id", 1L), "enable", "1", "cswhjssenable", "1", "orgplace", "otherarea"))));
        // Maps source value 7001 to 9901; 7002 has no mapping, and its cell is expected to read
        // "0" rather than keep 7002.
        DataStore.put("ttc_value_rules", Map.of("id", 1721132123538063360L, "entryentity", List.of(Map.of("sourcevalue", "7001", "targetvalue", "9901"))));
        // Redefines the zzsybnsr template with only two conversion cells and two dynamic rows, so
        // the NCP row values come from the draft through TcvatTrccfFetchDataPlugin.
        DeclareFixture.template("zzsybnsr", List.of(DeclareFixture.cell("jxsedeggdh#1#jxse_sbcpmc", "{C[TcvatJxsejsConvertFetchPlugin,7001]}"),
                DeclareFixture.cell("jxsedeggdh#2#jxse_sbcpmc", "{C[TcvatJxsejsConvertFetchPlugin,7002]}")), List.of(
                Map.of("dynrowno", "tcvat_ybnsr_trccfhdncp#1", "plugin", "TcvatTrccfFetchDataPlugin"),
                Map.of("dynrowno", "tcvat_ybhz_fjsf_fpb#1", "plugin", "TcvatYbhzFb5FetchDataPlugin")));
        Map<String, String> d = declare("100");
        assertEquals("7001", d.get("tcvat_ybnsr_trccfhdncp#1#cpmc"));
        assertAmount("1.25", d.get("tcvat_ybnsr_trccfhdncp#1#hddhsl"));
        assertAmount("100", d.get("tcvat_ybnsr_trccfhdncp#1#qckcncpsl"));
        // Purchased quantity is derived from the two fixed draft cells: 600 - 100 = 500.
        assertAmount("500", d.get("tcvat_ybnsr_trccfhdncp#1#dqgjncpsl"));
        assertEquals("教育费附加", d.get("tcvat_ybhz_fjsf_fpb#2#zsxm"));
        assertEquals("其他（增值税附征）", d.get("tcvat_ybhz_fjsf_fpb#1#zspm"));
        assertAmount("31", d.get("tcvat_ybhz_fjsf_fpb#3#jsyj"));
        assertEquals("9901", d.get("jxsedeggdh#1#jxse_sbcpmc"));
        assertEquals("0", d.get("jxsedeggdh#2#jxse_sbcpmc"));
    }

    @Test
    void ncpDraftRunsTheRuleRowPluginsForTheDeclarationPurpose() {
        // One reference to raw milk (85) is reused by the standard and every rule below.
        Map<String, Object> milk = Map.of("_entity", "tcvat_ncp_product", "id", 85L);
        DataStore.put("tcvat_ncp_product", Map.of("id", 85L, "name", "Raw milk"));
        DataStore.put("tcvat_ncp_product", Map.of("id", 87L, "name", "Yoghurt"));
        // The standard for org 100 turns raw milk (85) into yoghurt (87) from 2020 on.
        DataStore.put("tcvat_ncpkc_standard", Map.of("id", 81L, "useorg", Map.of("id", 100L), "hyncpmc", milk,
                "cpmc", Map.of("_entity", "tcvat_ncp_product", "id", 87L), "startdate", "2020-01-01"));
        // Purposes are stored comma-wrapped; the Refund only rule carries sjjt instead of nssb, so
        // the test expects no second row for it.
        String[][] rules = {{"86", "Direct sale", ",nssb,", "zjxs"}, {"90", "Refund only", ",sjjt,", "zjxs"}, {"89", "Market price", ",nssb,", "sjg"}};
        for (String[] r : rules) {
            DataStore.put("tcvat_ncp_rule", Map.of("id", Long.valueOf(r[0]), "name", r[1], "org", Map.of("id", 100L), "ruletype", "private",
                    "enable", "1", "rulepurpose", r[2], "ylfl", r[3], "hyncp", milk));
        }
        // Butter output is disabled, which is why the quantity table is expected to stop at one
        // row.
        for (String[] r : new String[][]{{"93", "Yoghurt output", "1"}, {"95", "Butter output", "0"}}) {
            DataStore.put("tcvat_ncp_product_rule", Map.of("id", Long.valueOf(r[0]), "name", r[1], "org", Map.of("id", 100L), "ruletype", "private",
                    "enable", r[2], "rulepurpose", ",nssb,", "cpmc", Map.of("_entity", "tcvat_ncp_product", "id", 87L)));
        }
        DeclareFixture.template("ncpdg", List.of(), List.of(Map.of("dynrowno", "hyncpsldth#1", "plugin", "TcvatHyncpQuantityFetchDataPlugin"),
                Map.of("dynrowno", "gjzjxsdygdth#1", "plugin", "TcvatGjzjxsdgFetchDataPlugin"),
                Map.of("dynrowno", "jxsejsdgdth#1", "plugin", "TcvatJxsejsFetchDataPlugin"),
                Map.of("dynrowno", "sjgdygdth#1", "plugin", "TcvatSjgdgFetchDataPlugin")));
        // Opens the draft with no parameters; the draft purpose is expected to default to nssb,
        // and the data comes from the page cache key declare_data.
        HostFormView view = DeclareReportTest.open("bdtaxr_multi_declare_ncpdg", new java.util.HashMap<>());
        assertEquals("nssb", view.getModel().getValue("draftpurpose"));
        Map<String, String> d = JSON.parseObject(view.getPageCache().get("declare_data"), Map.class);
        assertEquals("Yoghurt output", d.get("hyncpsldth#1#hy_name"));
        // hy_hyncp_name holds the id of raw milk as a string, not its name.
        assertEquals("85", d.get("hyncpsldth#1#hy_hyncp_name"));
        assertFalse(d.containsKey("hyncpsldth#2#hy_name"));
        assertEquals("本期采购: Direct sale", d.get("gjzjxsdygdth#1#gjzj_sx"));
        assertFalse(d.containsKey("gjzjxsdygdth#2#gjzj_sx"));
        assertEquals("87", d.get("jxsejsdgdth#1#jxse_cpmc"));
        assertEquals("本期采购: Market price", d.get("sjgdygdth#1#sjg_sx"));
    }

    @Test
    void prelevySummarySharesTaxByBranchSales() {
        String oct = "2026-10-01";
        String end = "2026-10-31";
        // Summary group with org 100 at level 1 and org 101 at level 2 under it; both are flagged
        // issuesbb.
        DataStore.put("tctb_org_group_latest", Map.of("id", 600L, "status", "2", "taxtype", "zzs", "effectdate", "2020-01-01",
                "summaryorgtype", "5", "summaryway", "1", "orgrow", List.of(
                        Map.of("orgid", Map.of("id", 100L), "declaration", "2", "levelname", "1", "issuesbb", true),
                        Map.of("orgid", Map.of("id", 101L), "declaration", "3", "levelname", "2", "issuesbb", true, "parentid", Map.of("_entity", "bos_org", "id", 100L)))));
        // Second-level branch share for suborg 101, whose fpse 120 is expected in fzjg#2.
        DataStore.put("tcvat_zlb_yz_ejjgseft", Map.of("id", 610L, "org", 100L, "parentid", 100L, "suborg", 101L, "startdate", oct,
                "enddate", end, "xssr", new BigDecimal("5000"), "fpse", new BigDecimal("120")));
        // Share ratio base: tax payable 300 spread over total sales of 10000.
        DataStore.put("tcvat_zlb_yz_share_ratio", Map.of("id", 620L, "org", 100L, "startdate", oct, "enddate", end,
                "ynse", new BigDecimal("300"), "ysxse", new BigDecimal("10000")));
        DataStore.put("tcvat_ybhz_policy_confirm", Map.of("id", 630L, "orgid", 100L, "startdate", oct, "enddate", end, "hzentryentity",
                List.of(Map.of("assignorg", Map.of("id", 100L), "levelname", "1"), Map.of("assignorg", Map.of("id", 101L), "levelname", "2"))));
        // Apportion rows 640 and 641 give org 100 sales of 6000 and org 101 sales of 4000; the tax
        // main records get ids 1 and 2 and share tax office 7.
        for (long org = 100; org <= 101; org++) {
            DataStore.put("tcvat_zlb_yz_apportion", Map.of("id", 540L + org, "org", 100L, "startdate", oct, "enddate", end,
                    "suborg", String.valueOf(org), "normaltaxsale", new BigDecimal(org == 100 ? "6000" : "4000")));
            DataStore.put("tctb_tax_main", Map.of("id", org - 99, "orgid", Map.of("id", org), "enable", "1",
                    "taxorg", Map.of("_entity", "bastax_taxorg", "id", org), "taxoffice", Map.of("_entity", "bastax_taxoffice", "id", 7L)));
        }
        DataStore.put("bastax_taxoffice", Map.of("id", 7L, "number", "11100000000"));
        // The prelevy template is stored directly with type zzsybnsr_yz_zjg and its own two
        // dynamic rows instead of going through DeclareFixture.template.
        DataStore.put("bdtaxr_template_main", Map.of("id", 920L, "number", "YZ", "type", "zzsybnsr_yz_zjg", "startdate", "2022-01-01",
                "enable", "1", "dynrowentity", List.of(Map.of("dynrowno", "tcvat_ybqyhzsb_fzjg#2", "plugin", "TcvatYzEjjgseftFetchDataPlugin"),
                        Map.of("dynrowno", "tcvat_ybhz_yz_zfjgfpb#1", "plugin", "TcvatYbhzYzTaxShareCalculateFetchDataPlugin"))));
        Map<String, String> d = declare("100");
        assertEquals("Org B Ltd", d.get("tcvat_ybqyhzsb_fzjg#2#nsrmc"));
        assertAmount("120", d.get("tcvat_ybqyhzsb_fzjg#2#fpse"));
        // Each share is tax payable times sales over total sales: 300 × 6000 / 10000 = 180 for org
        // 100 and 300 × 4000 / 10000 = 120 for org 101.
        assertAmount("180", d.get("tcvat_ybhz_yz_zfjgfpb#1#ynsefpe"));
        assertAmount("120", d.get("tcvat_ybhz_yz_zfjgfpb#2#ynsefpe"));
        // The taxoffice cell holds the id (7) of the branch's tax office, not its number.
        assertEquals("7", d.get("tcvat_ybhz_yz_zfjgfpb#2#taxoffice"));
    }

    @Test
    void prelevySummaryListsABranchWithoutApportionRowAtZero() {
        String oct = "2026-10-01";
        String end = "2026-10-31";
        DataStore.put("tctb_org_group_latest", Map.of("id", 600L, "status", "2", "taxtype", "zzs", "effectdate", "2020-01-01",
                "summaryorgtype", "5", "summaryway", "1", "orgrow", List.of(Map.of("orgid", Map.of("id", 100L), "declaration", "2", "levelname", "1"))));
        // The policy confirm lists branches 102 and 103, but only 102 has an apportion row below.
        DataStore.put("tcvat_ybhz_policy_confirm", Map.of("id", 630L, "orgid", 100L, "startdate", oct, "enddate", end, "hzentryentity",
                List.of(Map.of("assignorg", Map.of("id", 102L), "levelname", "2"), Map.of("assignorg", Map.of("id", 103L), "levelname", "2"))));
        DataStore.put("tcvat_zlb_yz_apportion", Map.of("id", 641L, "org", 100L, "startdate", oct, "enddate", end,
                "suborg", "102", "normaltaxsale", new BigDecimal("4000")));
        DataStore.put("bdtaxr_template_main", Map.of("id", 920L, "number", "YZ", "type", "zzsybnsr_yz_zjg", "startdate", "2022-01-01",
                "enable", "1", "dynrowentity", List.of(Map.of("dynrowno", "tcvat_ybhz_yz_zfjgfpb#1", "plugin", "TcvatYbhzYzTaxShareCalculateFetchDataPlugin"))));
        Map<String, String> d = declare("100");
        assertAmount("4000", d.get("tcvat_ybhz_yz_zfjgfpb#1#normaltaxsale"));
        // Branch 103 still gets its own row, with normal sales of 0 instead of being dropped.
        assertAmount("0", d.get("tcvat_ybhz_yz_zfjgfpb#2#normaltaxsale"));
    }

    @Test
    void henanTemplateTakesTheBalanceOfTheLastDeclaredReturn() {
        String code = "789806484266464256";
        // August return for org 100 marked declared, holding a closing balance of 8 for this code;
        // the September declaration from setUp has no row for it.
        DataStore.put("tcvat_nsrxx", Map.of("id", 800L, "org", Map.of("id", 100L), "type", "zzsybnsr", "skssqq", "2026-08-01",
                "skssqz", "2026-08-31", "declarestatus", "declared"));
        DataStore.put(JSXM, Map.of("id", 801L, "sbbid", 800L, "swsxdm", Long.valueOf(code), "qmye", new BigDecimal("8")));
        reduction(513L, code, "2026-10", "5");
        // Deleting before saving leaves the template only under the new id.
        kd.bos.dataentity.entity.DynamicObject template = DataStore.find("bdtaxr_template_main", DeclareFixture.TEMPLATE);
        DataStore.delete("bdtaxr_template_main", new Object[]{DeclareFixture.TEMPLATE});
        template.set("id", 1636309081566231552L);
        DataStore.save(new kd.bos.dataentity.entity.DynamicObject[]{template});
        Map<String, String> d = declare("100");
        // Locates the row that holds the code instead of assuming a row number; "none" makes the
        // lookups below return null and fail.
        String row = d.entrySet().stream().filter(e -> code.equals(e.getValue()) && e.getKey().endsWith("#swsxdm"))
                .map(e -> e.getKey().split("#")[1]).findFirst().orElse("none");
        // Opening balance 8 comes from the August return, and the new amount 5 from the October
        // reduction line.
        assertAmount("8", d.get(JSXM + "#" + row + "#qcye"));
        assertAmount("5", d.get(JSXM + "#" + row + "#bqfse"));
    }

    @Test
    void refundRuleSumsTheMonthsNamedByTheCell() {
        // Data source on ar_finarbill whose org field filters by organisation and whose bizdate
        // field filters by date.
        DataStore.put("tctb_custom_datasource", Map.of("id", 900L, "name", "ar_finarbill", "number", "ar_finarbill", "entryentity", List.of(
                Map.of("fieldname", "org", "fieldstate", "orgstate"), Map.of("fieldname", "bizdate", "fieldstate", "datastate"))));
        DataStore.put("tctb_datasource_field", Map.of("id", 910L, "fieldname", "amount", "fieldsubname", ""));
        DataStore.put("tcvat_rule_refund", Map.of("id", 850L, "number", "R001", "org", Map.of("id", 100L), "enable", "1",
                "entryentity1", List.of(Map.of("table1", Map.of("_entity", "tctb_custom_datasource", "id", 900L),
                        "amountfield1", Map.of("_entity", "tctb_datasource_field", "id", 910L), "datadirection1", "positive"))));
        // Bills in March, September and November 2026.
        String[][] bills = {{"2026-03-15", "1000"}, {"2026-09-10", "500"}, {"2026-11-02", "70"}};
        for (int i = 0; i < bills.length; i++) {
            DataStore.put("ar_finarbill", Map.of("id", 860L + i, "org", Map.of("id", 100L), "bizdate", bills[i][0], "amount", new BigDecimal(bills[i][1])));
        }
        // The two cells differ only in the start month format: 2026-01 versus 2026-1.
        DeclareFixture.template("zzsybnsr", List.of(DeclareFixture.cell("jbxx#1#tdhyzzsxse", "{C[TdssqbTdhyFetchPlugin,2026-01,2026-10]}"),
                DeclareFixture.cell("jbxx#1#tdhytqqbxse", "{C[TdssqbTdhyFetchPlugin,2026-1,2026-10]}")), List.of());
        Map<String, String> d = declare("100");
        // March 1000 + September 500 = 1500; the November bill lies past the 2026-10 end.
        assertAmount("1500", d.get("jbxx#1#tdhyzzsxse"));
        // The start month without a leading zero yields 0 instead of a sum.
        assertAmount("0", d.get("jbxx#1#tdhytqqbxse"));
    }

    @Test
    void uninvoicedIncomeRowsComeFromTheIncomeRulesOfTheMonth() {
        DataStore.put("tctb_custom_datasource", Map.of("id", 900L, "name", "ar_finarbill", "number", "ar_finarbill", "entryentity", List.of(
                Map.of("fieldname", "org", "fieldstate", "orgstate"), Map.of("fieldname", "bizdate", "fieldstate", "datastate"))));
        DataStore.put("tctb_datasource_field", Map.of("id", 910L, "fieldname", "amount", "fieldsubname", ""));
        // Tax-rate entry 880 with merge code 101, referenced below as the income rule's business
        // type.
        DataStore.put("tpo_tcvat_taxrateentry", Map.of("id", 880L, "mergecode", "101"));
        DataStore.put("tcvat_rule_income", Map.of("id", 870L, "name", "Goods 13%", "taxrate", Map.of("id", 881L, "number", "13%"),
                "taxation", Map.of("id", 882L, "number", "YBJS"), "businesstype", List.of(Map.of("fbasedataid", Map.of("_entity", "tpo_tcvat_taxrateentry", "id", 880L)))));
        // The uninvoiced income rule for org 100 names income rule 870 and sums the amount field
        // of ar_finarbill in the positive direction.
        DataStore.put("tcvat_rule_wkpsr", Map.of("id", 875L, "org", Map.of("id", 100L), "enable", "1", "taxpayertype", "ybnsr",
                "rulepurpose", "nssb", "rulename", Map.of("_entity", "tcvat_rule_income", "id", 870L), "entryentity", List.of(Map.of(
                        "table", Map.of("_entity", "tctb_custom_datasource", "id", 900L), "amountfield", Map.of("_entity", "tctb_datasource_field", "id", 910L),
                        "datadirection", "positive"))));
        // Only the October bills count: 1000 + 250 = 1250; the November bill is outside the month.
        String[][] bills = {{"2026-10-15", "1000"}, {"2026-10-20", "250"}, {"2026-11-02", "70"}};
        for (int i = 0; i < bills.length; i++) {
            DataStore.put("ar_finarbill", Map.of("id", 860L + i, "org", Map.of("id", 100L), "bizdate", bills[i][0], "amount", new BigDecimal(bills[i][1])));
        }
        DeclareFixture.template("zzsybnsr", List.of(), List.of(Map.of("dynrowno", "tcvat_wkpsr_data1#1", "plugin", "TcvatWkpsrTzFetchDataPlugin")));
        Map<String, String> d = declare("100");
        assertEquals("Goods 13%", d.get("tcvat_wkpsr_data1#1#bizname"));
        assertAmount("1250", d.get("tcvat_wkpsr_data1#1#yssr"));
        assertAmount("1250", d.get("tcvat_wkpsr_data1#1#bqsjwkjfpxse"));
        // The rate 13 is taken from the income rule's tax rate number "13%".
        assertAmount("13", d.get("tcvat_wkpsr_data1#1#sl"));
    }
}
