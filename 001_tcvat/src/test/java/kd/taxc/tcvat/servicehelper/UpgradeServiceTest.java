/*
 * Tests upgrade services as run on deployment: each is resolved through ServiceFactory, cast to
 * IUpgradeService and run through its before and after hooks. reset clears DataStore and drops
 * every table any test creates. Each test then creates only the columns its service reads, inserts
 * rows, runs the upgrade and queries the changed table or DataStore.
 */
package kd.taxc.tcvat.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/** J34: upgrade services as the host runs them on deployment, found through ServiceFactory. */
public class UpgradeServiceTest {

    private static final DBRoute ROUTE = DBRoute.of("taxc");

    @BeforeEach
    public void reset() {
        DataStore.clear();
        // The list has to cover every table created below, because two tests create
        // t_tctb_declare_main and t_tcvat_ybhz_policy_conf with different columns and a leftover
        // table would clash.
        for (String table : new String[]{"t_tcvat_sb_fjsf_jz", "t_tctb_declare_main", "t_tcvat_policyconfirm",
                "t_tcvat_ybhz_policy_conf", "t_tctb_tax_main", "t_tctb_draft_main", "t_tcvat_hz_deduction_sum",
                "t_tcvat_hz_deduct_cou_det", "t_tcvat_ybhz_deduct_det", "t_tcvat_ybhz_assign", "t_bdtaxr_template_main",
                "t_tcvat_sb_fjsf", "t_tcvat_ybqyhzsb_fpb", "t_tcvat_ybqyhzsb_fzjg", "t_tcvat_ybhz_yz_zfjgfpb"}) {
            DB.execute(ROUTE, "drop table if exists " + table);
        }
    }

    /**
     * Calls the before hook first and returns only the after hook's result, whose log one test
     * checks.
     */
    private static UpgradeResult upgrade(String name) {
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService(name);
        service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "tcvat.sql");
        return service.afterExecuteSqlWithResult("1.0", "1", "taxc", "tcvat.sql");
    }

    private static String jzzc(String table, long id) {
        // Returns "none" when the row is missing, so a missing row can be told apart from an empty
        // string, or from a null column, which getString returns as null.
        return DB.query(ROUTE, "select fbqsfsyjzzc from " + table + " where fid = " + id, rs -> rs.next() ? rs.getString(1) : "none");
    }

    @Test
    public void policyConfirmationsTakeTheDeclaredValueElseTheRegisterType() {
        DB.execute(ROUTE, "create table t_tcvat_sb_fjsf_jz (fsbbid varchar(20), fbqsfsyjzzc varchar(2))");
        DB.execute(ROUTE, "create table t_tctb_declare_main (fid bigint, forgid bigint, fskssqq date, fskssqz date, fnsrtype varchar(20))");
        DB.execute(ROUTE, "create table t_tcvat_policyconfirm (fid bigint, forgid bigint, freportperiod date, fdeadline varchar(10), ftaxplayeraptitude varchar(20), fbqsfsyjzzc varchar(2))");
        DB.execute(ROUTE, "create table t_tcvat_ybhz_policy_conf (fid bigint, forgid bigint, fstartdate date, fenddate date, fdeadline varchar(10), ftaxplayeraptitude varchar(20), fbqsfsyjzzc varchar(2))");
        DB.execute(ROUTE, "create table t_tctb_tax_main (forgid bigint, fregistertype varchar(10))");
        // Surcharge return 9001 for org 100 in March 2024 has fbqsfsyjzzc '1'; its fsbbid is text
        // while t_tctb_declare_main.fid is numeric.
        DB.execute(ROUTE, "insert into t_tcvat_sb_fjsf_jz values ('9001', '1')");
        DB.execute(ROUTE, "insert into t_tctb_declare_main values (9001, 100, '2024-03-01', '2024-03-31', 'zzsybnsr')");
        // There are four confirmations for March 2024: org 100 has that declared return, orgs 101
        // and 102 have only a register type, and org 103 has type zzsxgmnsr. Both '' and null are
        // treated as unset.
        DB.execute(ROUTE, "insert into t_tcvat_policyconfirm values (1, 100, '2024-03-01', 'month', 'zzsybnsr', ''),"
                + " (2, 101, '2024-03-01', 'month', 'zzsybnsr', null), (3, 102, '2024-03-01', 'month', 'zzsybnsr', ''),"
                + " (4, 103, '2024-03-01', 'month', 'zzsxgmnsr', '')");
        DB.execute(ROUTE, "insert into t_tcvat_ybhz_policy_conf values (5, 100, '2024-03-01', '2024-03-31', 'month', 'zzsybnsr', '')");
        // Register type '410' turns into '1' and '173' into '0'; org 100's '110' does not decide
        // its value because the declared return does.
        DB.execute(ROUTE, "insert into t_tctb_tax_main values (100, '110'), (101, '410'), (102, '173')");

        upgrade("DraftBqsfsyjzzcUpgradePlugin");

        assertEquals("1", jzzc("t_tcvat_policyconfirm", 1), "taken from the declared surcharge return");
        assertEquals("1", jzzc("t_tcvat_policyconfirm", 2), "individual business register type");
        assertEquals("0", jzzc("t_tcvat_policyconfirm", 3));
        assertEquals("", jzzc("t_tcvat_policyconfirm", 4), "small-scale taxpayers are left alone");
        // The t_tcvat_ybhz_policy_conf row for org 100 over the same month gets the declared '1'
        // as well.
        assertEquals("1", jzzc("t_tcvat_ybhz_policy_conf", 5));
    }

    @Test
    public void prepayProjectsWithAnOrgBecomeTaxProjectsOnce() {
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A"));
        // Projects 501 and 502 have an org and status C, 503 has neither, and 502 already exists
        // as a tax project.
        DataStore.put("tcvat_prepay_project_info", Map.of("id", 501L, "number", "P-501", "name", "Bridge",
                "org", Map.of("_entity", "bos_org", "id", 100L), "status", "C"));
        DataStore.put("tcvat_prepay_project_info", Map.of("id", 502L, "number", "P-502", "name", "Tunnel",
                "org", Map.of("_entity", "bos_org", "id", 100L), "status", "C"));
        DataStore.put("tcvat_prepay_project_info", Map.of("id", 503L, "number", "P-503", "name", "No org"));
        DataStore.put("bastax_taxproject", Map.of("id", 502L, "number", "P-502", "name", "Tunnel"));

        UpgradeResult result = upgrade("TaxProjectUpgradeService");

        // Only 501 is created: the log names it, the total rises from 1 to 2, and 503, which has
        // no org, is skipped.
        assertTrue(result.getLog().contains("ids:501"), result.getLog());
        List<?> projects = DataStore.all("bastax_taxproject");
        assertEquals(2, projects.size());
        // The new tax project is stored under the prepay project's id and is enabled.
        assertEquals("1", DataStore.find("bastax_taxproject", 501L).getString("enable"));
        assertNull(DataStore.find("bastax_taxproject", 503L));
    }

    @Test
    public void summaryDeductionDetailsAreWrittenForOrgsAfterOneWithoutAssignment() {
        DB.execute(ROUTE, "create table t_tctb_draft_main (fid bigint, forgid bigint, ftemplatetype varchar(40))");
        DB.execute(ROUTE, "create table t_tcvat_hz_deduction_sum (fid bigint, fserialno varchar(30), forgid bigint, fstartdate date, fenddate date, ftaxpayertype varchar(20))");
        DB.execute(ROUTE, "create table t_tcvat_hz_deduct_cou_det (finvoicetype varchar(10), fcount decimal(23,2), finvoiceamount decimal(23,2), ftaxamount decimal(23,2), fpid bigint, fbaseinvoicetype bigint)");
        DB.execute(ROUTE, "create table t_tcvat_ybhz_deduct_det (fid bigint, fstartdate date, fenddate date, ffiltercondition varchar(2000), fbizname varchar(100), famount decimal(23,2), ffetchamount decimal(23,2),"
                + " fabsolute varchar(2), fdatadirection varchar(20), fdatatype varchar(20), famountfield bigint, forgid bigint, ftype varchar(20), ftaxaccountserialno varchar(30), ftable bigint,"
                + " fdeclaretype varchar(20), fsuborg bigint, ftaxpayertype varchar(20))");
        DB.execute(ROUTE, "create table t_tcvat_ybhz_policy_conf (fid bigint, forgid bigint, fstartdate date, fenddate date)");
        DB.execute(ROUTE, "create table t_tcvat_ybhz_assign (fid bigint, flevelname varchar(20), fassignorg bigint)");
        // Org 200's summary draft, deduction sum 21 and count row come first, but org 200 has no
        // policy confirmation or assignment; org 300 has confirmation 41, which assigns level '1'
        // to itself.
        DB.execute(ROUTE, "insert into t_tctb_draft_main values (1, 200, 'draft_zzsybnsr_ybhz'), (2, 300, 'draft_zzsybnsr_ybhz')");
        DB.execute(ROUTE, "insert into t_tcvat_hz_deduction_sum values (21, 'HZ-200', 200, '2024-03-01', '2024-03-31', 'ybnsr'), (31, 'HZ-300', 300, '2024-03-01', '2024-03-31', 'ybnsr')");
        // Count rows tie to deduction sums through fpid: 2 invoices, amount 100 and tax 6 for sum
        // 21; 3 invoices, amount 300 and tax 9 for sum 31.
        DB.execute(ROUTE, "insert into t_tcvat_hz_deduct_cou_det values ('1', 2, 100, 6, 21, 0), ('1', 3, 300, 9, 31, 0)");
        DB.execute(ROUTE, "insert into t_tcvat_ybhz_policy_conf values (41, 300, '2024-03-01', '2024-03-31')");
        DB.execute(ROUTE, "insert into t_tcvat_ybhz_assign values (41, '1', 300)");

        upgrade("DeductRuleUpgradeService");

        // Org 300's amount row is still written after org 200 is passed over, and famount 300 is
        // read back with two decimals from decimal(23,2).
        assertEquals("300.00", DB.query(ROUTE, "select famount from t_tcvat_ybhz_deduct_det where ftaxaccountserialno = 'HZ-300' and ftype = 'amount'",
                rs -> rs.next() ? rs.getBigDecimal(1).toPlainString() : "none"));
    }

    @Test
    public void summaryRatesBecomeDecimalsWithoutTheShandongTemplates() {
        DB.execute(ROUTE, "create table t_tctb_declare_main (fid bigint, forgid bigint, fnsrtype varchar(30), ftemplateid bigint)");
        DB.execute(ROUTE, "create table t_bdtaxr_template_main (fid bigint, fnumber varchar(40))");
        DB.execute(ROUTE, "create table t_tcvat_sb_fjsf (fsbbid varchar(20), fsl decimal(23,6), fjzbl decimal(23,6))");
        DB.execute(ROUTE, "create table t_tcvat_ybqyhzsb_fpb (fsbbid varchar(20), ffixratio decimal(23,6), flwfpbl decimal(23,6), fjzjtfpbl decimal(23,6), fysfwfpbl decimal(23,6), fysfwjzjtfpbl decimal(23,6))");
        DB.execute(ROUTE, "create table t_tcvat_ybqyhzsb_fzjg (fsbbid varchar(20), ffpbl decimal(23,6), fjzjtfpbl decimal(23,6), fysfwfpbl decimal(23,6), fysfwjzjtfpbl decimal(23,6))");
        DB.execute(ROUTE, "create table t_tcvat_ybhz_yz_zfjgfpb (fsbbid varchar(20), ffpbl decimal(23,6), ffpl decimal(23,6))");
        // Template 33 has no row in t_bdtaxr_template_main, so no template number can exclude
        // declaration 1501.
        DB.execute(ROUTE, "insert into t_tctb_declare_main values (1501, 5100, 'zzsybnsr_ybhz', 33)");
        // fsl 13 becomes 0.13, the same rate as a decimal fraction; fjzbl is not checked.
        DB.execute(ROUTE, "insert into t_tcvat_sb_fjsf values ('1501', 13, 40)");

        upgrade("HZRateToDecimalUpgradeService");

        // stripTrailingZeros drops the six scale digits of decimal(23,6), turning 0.130000 into
        // 0.13.
        assertEquals("0.13", DB.query(ROUTE, "select fsl from t_tcvat_sb_fjsf where fsbbid = '1501'",
                rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() : "none"));
    }
}
