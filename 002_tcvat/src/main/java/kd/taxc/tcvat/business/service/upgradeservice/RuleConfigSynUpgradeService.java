/*
 * Copies rule records from up to fifteen per-type rule tables into the single table
 * t_tcvat_all_rule_config, and their localized names into t_tcvat_all_rule_config_l, as a step run
 * before upgrade SQL. beforeExecuteSqlWithResult guards the whole copy: it acts only when the
 * target table exists and is empty. In that case it clears the target and name tables, then calls
 * the per-type copy methods in a fixed order, each one only when its source table exists. Each
 * copy method runs an INSERT ... SELECT for the rule rows, stamping a fixed fgroupid per source
 * type, then a second INSERT ... SELECT for the names, and appends a note to the shared message
 * builder. An exception stops the remaining steps, marks the result failed and empties the tables
 * again.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * Implements the platform upgrade hook; only the pre-SQL callback is overridden here, and none of
 * its four parameters is read.
 */
public class RuleConfigSynUpgradeService implements IUpgradeService {

    /**
     * 日志
     */
    private Log LOGGER = LogFactory.getLog(RuleConfigSynUpgradeService.class);

    /**
     * The result starts as successful and turns false only when a copy step throws. If the target
     * table does not exist, nothing is read or written and the log holds just the start and
     * completion text. On the already-done path the log has the start text and the already-done
     * note only; otherwise it ends with the elapsed milliseconds.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("RuleConfigSynUpgradeService update start");
        // Start time, used only for the elapsed-milliseconds figure appended to the log at the
        // end.
        long l = System.currentTimeMillis();
        // 使用新的t_tcvat_all_rule_config存规则
        // 并存储,判断是否执行过
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_all_rule_config")) {
            // 执行过则直接返回
            String query = "select fid from t_tcvat_all_rule_config;";
            DataSet dataSet = DB.queryDataSet("RuleConfigSynUpgradeService", DBRoute.of("taxc"), query);
            // Any row in the target table is taken as an earlier successful run, because a failed
            // run empties the table in its catch block. The method then returns success without
            // deleting or inserting anything.
            if(dataSet.copy().count("FID", false) > 0) {
                message.append("plan is updated");
                result.setLog(message.toString());
                return result;
            }
            // 删除数据
            String clearTable = "delete from t_tcvat_all_rule_config;";
            String clearTable_l = "delete from t_tcvat_all_rule_config_l;";
            String clearTable_2 = "delete from t_tcvat_rule_wkpsr_l;";
            // The main table was just found empty, but the name tables and t_tcvat_rule_wkpsr_l
            // can still hold rows. The copies below are plain inserts that do not check for
            // existing rows, so these deletes keep a rerun from stacking old name rows next to new
            // ones.
            DBUtils.execute(clearTable);
            DBUtils.execute(clearTable_l);
            DBUtils.execute(clearTable_2);
            // Steps run in this order and stop at the first exception; rows written by earlier
            // steps remain until the catch block deletes them. Step 10 reads t_tcvat_rule_income_l
            // directly, not the output of step 1, so its copied names do not depend on step 1
            // having run.
            try {
                // 1、收入确认规则表t_tcvat_rule_income(由该表构建SBX场景的收入确认规则)
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_income")) {
                    synIncomeRuleToSbxConfig(message);
                }

                // 2、转出规则计算分录表t_tcvat_rule_rollout
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_rollout")) {
                    synRolloutRuleToSbxConfig(message);
                }

                // 3、抵扣确认规则表t_tcvat_rule_deduct
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduct")) {
                    synDeductRuleToSbxConfig(message);
                }

                // 4、差额规则表t_tcvat_rule_diff
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_diff")) {
                    synDiffRuleToSbxConfig(message);
                }

                // 5、跨年预缴清算规则表t_tcvat_rule_perpre
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_perpre")) {
                    synPerpreRuleToSbxConfig(message);
                }

                // 6、组织进项税额抵扣情况规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduction")) {
                    synDeductionRuleToSbxConfig(message);
                }

                // 7、多级地税税款划转规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_mdts")) {
                    synMdtsRuleToSbxConfig(message);
                }

                // 8、预缴规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_prepay")) {
                    synPerpayRuleToSbxConfig(message);
                }

                // 9、分摊规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_apportion")) {
                    synApportionRuleToSbxConfig(message);
                }

                // 10、未开票收入规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_wkpsr")) {
                    synWkpsrRuleToSbxConfig(message);
                }

                // 11、农产品规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_ncp_product_rule")) {
                    synProductRuleToSbxConfig(message);
                }

                // 12、农产品转出规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_ncp_rule")) {
                    synNcpRuleToSbxConfig(message);
                }

                // 13、留抵退税规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_refund")) {
                    synRefundRuleToSbxConfig(message);
                }

                // 14、进项类别规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_incproj")) {
                    synIncprojRuleToSbxConfig(message);
                }

                // 15、销项类别规则
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_outproj")) {
                    synOutprojRuleToSbxConfig(message);
                }
            } catch (Exception e) {
                // Marks the upgrade failed and records the exception text in the returned log as
                // well as in the error log.
                result.setSuccess(false);
                message.append("\nrule update fail: ").append(e.getMessage());
                LOGGER.error("RuleConfigSynUpgradeService FAILURE", e);
                // 清除部分写入的数据,以便再次执行
                DBUtils.execute(clearTable);
                DBUtils.execute(clearTable_l);
                DBUtils.execute(clearTable_2);
            }
        }
        // Reached both after a full copy and after a handled failure, so a failed run still
        // reports its elapsed time.
        message.append("\nRuleConfigSynUpgradeService update complete ").append(System.currentTimeMillis()-l).append("ms");
        result.setLog(message.toString());
        return result;
    }

    /**
     * 构建新的收入确认规则表
     * @param message
     */
    private void synIncomeRuleToSbxConfig(StringBuilder message) {
        // INSERT ... SELECT pairs columns by position, so both lists must stay in the same order;
        // source forgid lands in forg, every row gets the same fixed fgroupid, and fissystem is
        // forced to '0'.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,ftaxationid,ftaxrateid,fjzjt,ftaxpayertype,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,ftaxationid,ftaxrateid,fjzjt,ftaxpayertype,1870263476069751808,'0' from t_tcvat_rule_income;";
        DBUtils.execute(ruleUpdateSql);
        // Names keep their original fpkid and fid, so they still join to the copied rule rows by
        // fid.
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_income_l;";
        DBUtils.execute(updateName);
        // Step notes are appended without separators, so successive notes run together in the log.
        message.append("synIncomeRuleToSbxConfig update sucess");
    }

    /**
     * 构建转出规则新表
     * @param message
     */
    private void synRolloutRuleToSbxConfig(StringBuilder message) {
        // Same layout as the income copy, but carries frollouttype instead of the tax-rate
        // columns; fissystem is again forced to '0'.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fjzjt,ftaxpayertype,frollouttype,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,fjzjt,ftaxpayertype,frollouttype,1870265525532515328,'0' from t_tcvat_rule_rollout;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_rollout_l;";
        DBUtils.execute(updateName);
        message.append("synRolloutRuleToSbxConfig update sucess");
    }

    /**
     * 构建抵扣规则新表
     * @param message
     */
    private void synDeductRuleToSbxConfig(StringBuilder message) {
        // Unlike the income and rollout copies, fissystem is taken from the source row rather than
        // fixed.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fjzjt,ftaxpayertype,fdeducttype,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,fjzjt,ftaxpayertype,fdeducttype,1870264820906220544,fissystem from t_tcvat_rule_deduct;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_deduct_l;";
        DBUtils.execute(updateName);
        message.append("synDeductRuleToSbxConfig update sucess");
    }

    /**
     * 差额规则新表
     * @param message
     */
    private void synDiffRuleToSbxConfig(StringBuilder message) {
        // Carries fdifftype; fissystem is fixed to '0' for every row.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,ftaxpayertype,fdifftype,fjzjt,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,ftaxpayertype,fdifftype,fjzjt,1870264280101051392,'0' from t_tcvat_rule_diff;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_diff_l;";
        DBUtils.execute(updateName);
        message.append("synDiffRuleToSbxConfig update sucess");
    }

    /**
     * 跨年预缴清算规则新表
     * @param message
     */
    private void synPerpreRuleToSbxConfig(StringBuilder message) {
        // Carries fperpreproduct and copies fissystem from the source.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,ftaxpayertype,fperpreproduct,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,ftaxpayertype,fperpreproduct,1870265821113505792,fissystem from t_tcvat_rule_perpre;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_perpre_l;";
        DBUtils.execute(updateName);
        message.append("synPerpreRuleToSbxConfig update sucess");
    }

    /**
     * 进项税额抵扣情况规则新表
     * @param message
     */
    private void synDeductionRuleToSbxConfig(StringBuilder message) {
        // fissystem is not in the column list, so the target column keeps its database default for
        // these rows.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,ftaxpayertype,freductiontype,fgroupid) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,ftaxpayertype,freductiontype,1870266078643771392 from t_tcvat_rule_deduction;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_deduction_l;";
        DBUtils.execute(updateName);
        message.append("synDeductionRuleToSbxConfig update sucess");
    }

    /**
     * 多级地税税款划转规则新表
     * @param message
     */
    private void synMdtsRuleToSbxConfig(StringBuilder message) {
        // Carries fmdtype and copies fissystem from the source.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,ftaxpayertype,fmdtype,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,ftaxpayertype,fmdtype,1870266309020112896,fissystem from t_tcvat_rule_mdts;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_mdts_l;";
        DBUtils.execute(updateName);
        message.append("synMdtsRuleToSbxConfig update sucess");
    }

    /**
     * 预缴规则新表
     * @param message
     */
    private void synPerpayRuleToSbxConfig(StringBuilder message) {
        // Neither frulepurpose nor fissystem is written for prepay rules, so both keep their
        // defaults; fprepayproject and ftaxrateid are copied.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,ftaxpayertype,fprepayproject,ftaxrateid,fgroupid) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,ftaxpayertype,fprepayproject,ftaxrateid,1889922790833095680 from t_tcvat_rule_prepay;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_prepay_l;";
        DBUtils.execute(updateName);
        message.append("synPerpayRuleToSbxConfig update sucess");
    }

    /**
     * 分摊规则新表
     * @param message
     */
    private void synApportionRuleToSbxConfig(StringBuilder message) {
        // Carries fwfhfzclx; like the prepay copy, frulepurpose and fissystem are left to their
        // defaults.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,ftaxpayertype,fwfhfzclx,fgroupid) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,ftaxpayertype,fwfhfzclx,1890543755803520000 from t_tcvat_rule_apportion;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_apportion_l;";
        DBUtils.execute(updateName);
        message.append("synApportionRuleToSbxConfig update sucess");
    }

    /**
     * 未开票收入规则新表
     * @param message
     */
    private void synWkpsrRuleToSbxConfig(StringBuilder message) {

        // Each row pairs a wkpsr rule fid with frulename, which is read as the fid of an income
        // rule whose names are reused.
        String sql = "select fid,frulename from t_tcvat_rule_wkpsr";
        DataSet dataSet = DB.queryDataSet("RuleConfigSynUpgradeService", DBRoute.of("taxc"), sql);
        // With no wkpsr rules the step returns before writing anything and appends no note to the
        // message.
        if(dataSet.isEmpty()) {
            return;
        }

        // Copies the localized names of each referenced income rule into t_tcvat_rule_wkpsr_l.
        // Appending the character 1 to fpkid gives these rows keys that differ from the income
        // name rows, which step 1 also puts into t_tcvat_all_rule_config_l; for example fpkid 777
        // becomes 7771. The copied rows still carry the income rule's fid until the batch update
        // below.
        String ruleNameUpdateSql = "insert into t_tcvat_rule_wkpsr_l(fpkid, fid, flocaleid, fname) select concat(fpkid,'1'), fid, flocaleid, fname from t_tcvat_rule_income_l where"
            + " fid in (select frulename from t_tcvat_rule_wkpsr);";
        DBUtils.execute(ruleNameUpdateSql);

        // Builds one (new fid, old fid) pair per wkpsr rule for the batch update's two
        // placeholders.
        ArrayList<Object[]> paramList = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long fid = row.getLong("FID");
            Long frulename = row.getLong("FRULENAME");
            paramList.add(new Object[] { fid, frulename});
        }
        // Moves the copied names from the income rule's fid to the wkpsr rule's fid. For example,
        // a wkpsr rule with fid 500 and frulename 100 rewrites every name row with fid 100 to fid
        // 500. If two wkpsr rules share one frulename, the first pair moves all those rows and the
        // second finds none left to move.
        DBUtils.executeBatch("update t_tcvat_rule_wkpsr_l set  fid = ? where fid =?;", paramList);

        // Runs after the name rework, and also copies frulename into the target so the income-rule
        // link is kept; fissystem is fixed to '0'.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,ftaxpayertype,frulename,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,ftaxpayertype,frulename,1890632930188217344,'0' from t_tcvat_rule_wkpsr;";
        DBUtils.execute(ruleUpdateSql);
        // Reads t_tcvat_rule_wkpsr_l, which this method has just filled, so the update above must
        // run before this insert for the names to carry the wkpsr fids.
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_wkpsr_l;";
        DBUtils.execute(updateName);
        message.append("synWkpsrRuleToSbxConfig update sucess");
    }

    /**
     * 农产品规则新表
     * @param message
     */
    private void synProductRuleToSbxConfig(StringBuilder message) {
        // Carries frulepurpose and fcpmc, and copies fissystem from the source table.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,frulepurpose,fcpmc,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,frulepurpose,fcpmc,1891260790015877120,fissystem from t_tcvat_ncp_product_rule;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_ncp_product_rule_l;";
        DBUtils.execute(updateName);
        message.append("synProductRuleToSbxConfig update sucess");
    }

    /**
     * 农产品抵扣规则新表
     * @param message
     */
    private void synNcpRuleToSbxConfig(StringBuilder message) {
        // Carries fhyncp and fylfl alongside frulepurpose; fissystem is copied from the source.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,frulepurpose,fhyncp,fylfl,fgroupid,fissystem) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,frulepurpose,fhyncp,fylfl,1891260951278477312,fissystem from t_tcvat_ncp_rule;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_ncp_rule_l;";
        DBUtils.execute(updateName);
        message.append("synNcpRuleToSbxConfig update sucess");
    }

    /**
     * 留抵退税规则新表
     * @param message
     */
    private void synRefundRuleToSbxConfig(StringBuilder message) {
        // fissystem sits before frefundtype in both lists, keeping the positional pairing aligned;
        // it is copied from the source.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,frulepurpose,fissystem,frefundtype,fgroupid) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,frulepurpose,fissystem,frefundtype,1891379881984783360 from t_tcvat_rule_refund;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_refund_l;";
        DBUtils.execute(updateName);
        message.append("synRefundRuleToSbxConfig update sucess");
    }

    /**
     * 进项类别规则新表
     * @param message
     */
    private void synIncprojRuleToSbxConfig(StringBuilder message) {
        // Carries fsign and copies fissystem; frulepurpose is not written.
        String ruleUpdateSql = "insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,fissystem,fsign,fgroupid) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,fissystem,fsign,1891408507782290432 from t_tcvat_rule_incproj;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_incproj_l;";
        DBUtils.execute(updateName);
        message.append("synIncprojRuleToSbxConfig update sucess");
    }

    /**
     * 销项类别规则新表
     * @param message
     */
    private void synOutprojRuleToSbxConfig(StringBuilder message) {
        // Unlike the other steps, this one reads the organization from a source column named forg
        // rather than forgid.
        String ruleUpdateSql = " insert into t_tcvat_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,fissystem,fsign,fgroupid) select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forg,fissystem,fsign,1891408824250915840 from t_tcvat_rule_outproj;";
        DBUtils.execute(ruleUpdateSql);
        // Last step in the chain; once this insert succeeds, the catch block in the caller no
        // longer runs for this upgrade.
        String updateName = "INSERT INTO t_tcvat_all_rule_config_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fid, flocaleid, fname FROM t_tcvat_rule_outproj_l;";
        DBUtils.execute(updateName);
        message.append("synOutprojRuleToSbxConfig update sucess");
    }
}
