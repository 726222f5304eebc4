/*
 * Copies three kinds of VAT plan data from older tables into newer "sbx", prepay and "tz" tables
 * during a database upgrade, once per kind. For each kind, beforeExecuteSqlWithResult checks that
 * the source and target tables exist. It then skips the kind if the target header table already
 * has rows; otherwise it empties the target header and child tables and calls the matching syn
 * method. Each syn method bulk-copies header, name and entry rows with INSERT…SELECT, then fills
 * in fields the copy could not set, such as sequential plan numbers. All steps append to one
 * shared StringBuilder log that ends up in the UpgradeResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

public class SharePlanSynUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder log = new StringBuilder("SharePlanSynUpgradeService update start");
        long start = System.currentTimeMillis();
        // The sharing-plan migration only runs when both its target table and its source table
        // exist in the taxc route.
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_sbx_shareplan") && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_sharingplan")) {
            String querySqlSbxSharePlan = "select fid from t_tcvat_sbx_shareplan;";
            DataSet dataSet = DB.queryDataSet(SharePlanSynUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), querySqlSbxSharePlan);

            // Any existing row in the target header means this kind was already migrated, so it is
            // left alone; this makes repeated upgrade runs leave migrated data untouched.
            if(!dataSet.isEmpty())
            {
                log.append("plan is updated");
                upgradeResult.setLog(log.toString());
            }
            else
            {
            // 清理数据
            String clearTable = "delete from t_tcvat_sbx_shareplan;";
            String clearTable_l = "delete from t_tcvat_sbx_shareplan_l;";
            String clearTable_rule = "delete from t_tcvat_sbx_shareplan_rul;";
            String clearTable_org = "delete from t_tcvat_sbx_shareplan_org;";
            // The target header is already empty here, but the name, rule and org child tables are
            // cleared too so the inserts that follow cannot collide with leftover rows.
            DBUtils.execute(clearTable);
            DBUtils.execute(clearTable_l);
            DBUtils.execute(clearTable_rule);
            DBUtils.execute(clearTable_org);
            // 开始同步数据
            synPlanToSbxConfig(log);
            }
        }
        // Prepay plans are checked on their own, so they still migrate when sharing plans were
        // skipped above.
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_prepay_shareplan") && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_preshareplan_edit")) {
            String queryPrepaySql= "select fid from t_tcvat_prepay_shareplan;";
            DataSet dataSet = DB.queryDataSet(SharePlanSynUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), queryPrepaySql);

            if(!dataSet.isEmpty())
            {
                log.append("plan is updated");
                upgradeResult.setLog(log.toString());
            }
            else
            {
            // 清理数据
            String clearTable = "delete from t_tcvat_prepay_shareplan;";
            String clearTable_l = "delete from t_tcvat_prepay_shareplan_l;";
            // The table names differ from the sharing-plan tables: the "_pri" table receives
            // project entries and "_rule" receives rule entries, matching what
            // synPrepayPlanToSbxConfig inserts.
            String clearTable_rule = "delete from t_tcvat_perpay_share_pri;";
            String clearTable_org = "delete from t_tcvat_perpay_share_rule;";
            DBUtils.execute(clearTable);
            DBUtils.execute(clearTable_l);
            DBUtils.execute(clearTable_rule);
            DBUtils.execute(clearTable_org);
            // 开始同步数据
            synPrepayPlanToSbxConfig(log);
            }
        }
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_tz_shareplan") && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_tzshareplan_edit")) {
            //分享方案
            String querySqlSbxSharePlanTz = "select fid from t_tcvat_tz_shareplan;";
            DataSet dataSet = DB.queryDataSet(SharePlanSynUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), querySqlSbxSharePlanTz);

            // Unlike the two blocks above, this skip returns at once, so the log gets no
            // completion line or elapsed time.
            if(!dataSet.isEmpty())
            {
                log.append("plan is updated");
                upgradeResult.setLog(log.toString());
                return upgradeResult;
            }
            // 清理数据
            String clearTable_tz = "delete from t_tcvat_tz_shareplan;";
            String clearTable_l_tz = "delete from t_tcvat_tz_shareplan_l;";
            String clearTable_rule_tz = "delete from t_tcvat_tz_shareplan_rule;";
            String clearTable_org_tz = "delete from t_tcvat_tz_shareplan_org;";
            DBUtils.execute(clearTable_tz);
            DBUtils.execute(clearTable_l_tz);
            DBUtils.execute(clearTable_rule_tz);
            DBUtils.execute(clearTable_org_tz);
            // 开始同步数据
            synTzPlanToSbxConfig(log);
        }

        // Elapsed time is measured from the start of the method and covers all three migrations.
        log.append("\nSharePlanSynUpgradeService update complete ").append((System.currentTimeMillis()-start)).append("ms");
        upgradeResult.setLog(log.toString());
        return upgradeResult;
    }
    /**
     * 将共享方案的数据同步到沙箱共享环境
     */
    private void synPlanToSbxConfig(StringBuilder log)
    {
        // The old entry id (s.fentryid) becomes the new plan id, and the creating org comes from
        // the joined edit row. Only plans with a matching edit row and a taxpayer type other than
        // a single space are copied.
        String updatePlan = "insert into t_tcvat_sbx_shareplan (fid,fcreateorgid,ftaxpayertype,fautoshar,fcreatetime,fcreatorid,fmodifierid,fmodifytime,fmasterid) select s.fentryid ,e.forgid,s.ftaxpayertype,s.fautoshar,s.fcreatetime,s.fcreatorid,fmodifierid,fmodifytime,fmasterid from t_tcvat_sharingplan_edit e inner join t_tcvat_sharingplan s on e.fid = s.fid and s.ftaxpayertype != ' ';";
        DBUtils.execute(updatePlan);
        // Name rows keep their primary key, and their fid is remapped to the old entry id so they
        // attach to the headers inserted above.
        String updateName = "INSERT INTO t_tcvat_sbx_shareplan_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fentryid, flocaleid, fname FROM t_tcvat_sharingplan_l;";
        DBUtils.execute(updateName);
        String updatePlanOrg = "insert into t_tcvat_sbx_shareplan_org (fid,forg,fentryid,fseq) select fentryid,forgid,fdetailid,fseq from t_tcvat_sharingplan_orgs;";
        DBUtils.execute(updatePlanOrg);
        String updatePlanRule = "insert into t_tcvat_sbx_shareplan_rul (fid,frule,fentryid,fseq) select fentryid,fruleid,fdetailid,fseq from t_tcvat_sharingplan_rules;";
        DBUtils.execute(updatePlanRule);

        //更新编码
        String sql = "select fentryid from t_tcvat_sharingplan";
        // Every old entry is read here, including any the filtered insert skipped.
        DataSet data = DB.queryDataSet(SharePlanSynUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), sql);
        if (data.isEmpty()) {
            return;
        }

        // Numbers follow the order the query returns rows, with no ORDER BY. An entry that was not
        // inserted still uses up a number, so the third row read gets VAT-GXSB-000003 even if the
        // second matched no plan.
        int index = 1;
        while (data.hasNext()) {
            Row row = data.next();
            String number = String.format("VAT-GXSB-%06d", index);
            // The match is on fid, because fid was filled from the old fentryid by the insert
            // above.
            DBUtils.execute("update t_tcvat_sbx_shareplan set fnumber = '" + number + "' where fid =" + row.getLong("FENTRYID") + ";");
            index++;
        }
        log.append("sbx  SharePlanSynUpgradeService update sucess");
    }
    /**
     * 将分摊方案数据同步至沙箱共享环境
     */
    private void synPrepayPlanToSbxConfig(StringBuilder log)
    {
        // 构建新分摊方案表数据
        String updatePlan = "insert into t_tcvat_prepay_shareplan (fid) select fentryid from t_tcvat_preshareplan;";
        DBUtils.execute(updatePlan);
        String updateName = "INSERT INTO t_tcvat_prepay_shareplan_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fentryid, flocaleid, fname FROM t_tcvat_preshareplan_l;";
        DBUtils.execute(updateName);
        // 构建分摊方案适用项分录tcvat_preshareplan_prj
        String updatePlanProject = "insert into t_tcvat_perpay_share_pri (fid,fentryid,fseq,fprepayproject) select fentryid,fdetailid,fseq,fprepayproject from t_tcvat_preshareplan_prj;";
        DBUtils.execute(updatePlanProject);
        // 构建规则分录
        String updatePlanRule = "insert into t_tcvat_perpay_share_rule (fid,fentryid,fseq,frule) select fentryid ,fdetailid ,fseq ,fruleid from t_tcvat_preshareplan_rule;";
        DBUtils.execute(updatePlanRule);

        // 获取分摊方案的创建日期
        String leftPlan = "select fid,fentryid,fcreatetime from t_tcvat_preshareplan";
        // An early return on any of the empty checks below leaves the bulk-copied rows in place
        // but skips numbering and org filling.
        DataSet leftPlanData = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), leftPlan);
        if(leftPlanData.isEmpty())
        {
            return;
        }
        // Each map is presized from a count taken on a copy of the data set, so the loop below can
        // still read every row.
        Map<String ,String > fentryidToFid = new HashMap<>(leftPlanData.copy().count("FENTRYID",false));
        Map<String ,Date > fentryidToFcreatetime = new HashMap<>(leftPlanData.copy().count("FENTRYID",false));
        while (leftPlanData.hasNext()) {
            Row row = leftPlanData.next();
            fentryidToFid.put(row.getString("FENTRYID"),row.getString("FID"));
            fentryidToFcreatetime.put(row.getString("FENTRYID"),row.getDate("fcreatetime"));
        }
        // 获取分摊计划的创建组织
        String mainPlan = "select fid,forgid from t_tcvat_preshareplan_edit";
        DataSet mainPlanData = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), mainPlan);
        if(mainPlanData.isEmpty())
        {
            return;
        }
        // Keyed by the old header fid. The loop below finds it through fentryidToFid, which is
        // keyed the other way round.
        Map<String ,String > idToForgidMap = new HashMap<>(mainPlanData.copy().count("fid",true));
        while (mainPlanData.hasNext()) {
            Row row = mainPlanData.next();
            idToForgidMap.put(row.getString("FID"),row.getString("FORGID"));
        }
        // 获取分摊计划的名称
        String mainPlan_l = "select fid,fname from t_tcvat_prepay_shareplan_l";
        // This reads the new name table, whose fid already holds the old entry id, so it can be
        // looked up directly by entry key.
        DataSet mainPlan_l_Data = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), mainPlan_l);
        if(mainPlan_l_Data.isEmpty())
        {
            return;
        }
        Map<String ,String > idToFNameMap = new HashMap<>(mainPlan_l_Data.copy().count("fid",true));
        while (mainPlan_l_Data.hasNext()) {
            Row row = mainPlan_l_Data.next();
            idToFNameMap.put(row.getString("FID"),row.getString("FNAME"));
        }
        int index = 1;
        // The entries come from a HashMap, so the VAT-GXYJ numbers do not follow any sort key of
        // the plans.
        for (Map.Entry<String, String> entry: fentryidToFid.entrySet()) {
            String orgId = idToForgidMap.get(entry.getValue());
            // 更新fcreateorg
            String number = String.format("VAT-GXYJ-%06d", index);
            // The entry id is used both as the master id and as the row to update. orgId must be
            // present: Long.valueOf throws on a plan whose header has no edit row.
            DB.update(DBRoute.of("taxc"), "update t_tcvat_prepay_shareplan set  fcreateorg = ?,fname = ?,fstatus = 'C',fenable = '1',fmasterid = ?,fcreatetime = ? ,fnumber = ? where fid = ?;",
                    new Object[]{Long.valueOf(orgId), String.valueOf(idToFNameMap.get(entry.getKey())), Long.valueOf(entry.getKey()),
                            fentryidToFcreatetime.get(entry.getKey()), number, Long.valueOf(entry.getKey())});
            index++;
        }
        // 获取分摊项目的组织

        // 获取分摊项目
        String shareProjectSql = "select fentryid,fprepayproject from t_tcvat_perpay_share_pri";
        DataSet shareProjectData = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), shareProjectSql);
        // If this table is not empty, the IN list below has at least one id.
        if(shareProjectData.isEmpty())
        {
            return;
        }
        List<Long> prepayProjectId = new ArrayList<>(shareProjectData.copy().count("FENTRYID",false));
        while (shareProjectData.hasNext()) {
            Row row = shareProjectData.next();
            prepayProjectId.add(row.getLong("FPREPAYPROJECT"));
        }
        String prepayProjectSql = "select fid,forg from t_tcvat_prepay_project where fid in (" +  StringUtil.join(prepayProjectId,",") + ")";
        List<Map<String, Object>> prepayProjectList = DBUtils.query(prepayProjectSql);
        for (Map<String, Object> prepayProject:prepayProjectList) {
            // Every project entry that points to this prepay project gets the project's org.
            DBUtils.execute("update t_tcvat_perpay_share_pri set  forg = "+ prepayProject.get("FORG") + " where fprepayproject =" + prepayProject.get("FID") +";");
        }
        log.append("sbx  SharePlanSynUpgradeService update sucess");
    }

    /**
     * 将同主体方案同步至沙箱共享环境
     *
     */
    private void synTzPlanToSbxConfig(StringBuilder log) {
        // 构建新同主体方案表数据
        String updatePlan = "insert into t_tcvat_tz_shareplan (fid,fcreateorgid,ftaxpayertype,fcreatetime) select s.fentryid ,e.forgid,s.ftaxpayertype,s.fcreatetime from t_tcvat_tzshareplan_edit e inner join t_tcvat_tzsharingplan s on e.fid = s.fid and s.ftaxpayertype != ' ';";
        DBUtils.execute(updatePlan);
        // 名称
        String updateName = "INSERT INTO t_tcvat_tz_shareplan_l (fpkid, fid, flocaleid, fname) SELECT fpkid, fentryid, flocaleid, fname FROM t_tcvat_tzsharingplan_l;";
        DBUtils.execute(updateName);
        // 构建规则分录
        String updatePlanRule = "INSERT INTO t_tcvat_tz_shareplan_rule (fid, fentryid, fseq, frule) select fentryid, fdetailid, fseq, fruleid from t_tcvat_tzshareplan_rules;";
        DBUtils.execute(updatePlanRule);
        // 构建方案组织分录
        String updatePlanOrg = "INSERT INTO t_tcvat_tz_shareplan_org (fid, fentryid, fseq, forg) select fentryid, fdetailid, fseq, forgid from t_tcvat_tzshareplan_orgs;";
        DBUtils.execute(updatePlanOrg);
        // 生成编号
        //更新编码
        String sql = "select fid from t_tcvat_tz_shareplan";
        // Unlike the sharing-plan numbering, the ids here are read from the new table, so every
        // inserted plan gets a number with no gaps, in the order the query returns rows.
        DataSet data = DB.queryDataSet(SharePlanSynUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), sql);
        if (data.isEmpty()) {
            return;
        }

        int index = 1;
        while (data.hasNext()) {
            Row row = data.next();
            String number = String.format("VAT-GXTZ-%06d", index);
            DBUtils.execute("update t_tcvat_tz_shareplan set  fnumber = '" + number + "' where fid =" + row.getLong("FID") + ";");
            index++;
        }
        log.append("sbx  SharePlanSynUpgradeService update sucess");
    }
}
