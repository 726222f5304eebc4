/*
 * Fills the fjtynsesum column of t_tpo_declare_main_tsd for declarations of the listed draft
 * templates. update first reads the ordinary declarations (joined to t_tcvat_dg_ybnsr) and then
 * the summary ones (joined to t_tcvat_dg_ybnsr_ybhz). For each set it fetches the matching
 * t_tcvat_zlb_ybnsr or t_tcvat_zlb_ybnsr_ybhz rows by fsbbid and sums them per fsbbid. Both sets
 * add [sum, fid] pairs to one shared paramList, which is written by batched updates inside a
 * single new transaction. beforeExecuteSqlWithResult turns any thrown error into a failed
 * UpgradeResult that carries the accumulated log.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class DraftSjjtYnseUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(DraftSjjtYnseUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs update and never lets an error escape. On any Throwable the result is marked
     * unsuccessful, its log line becomes currentData plus ERROR_INFO, and its error info becomes
     * currentData plus the stack trace. Otherwise both stay SUCCESS_INFO. The elapsed time is
     * logged in either case before logs is copied into the result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Only joined rows with a non-blank fsbbid are kept, because fsbbid is the key for every
        // later lookup. With these filters the left join acts like an inner join.
        String ybnsrJtQuerySql = "select a.fid as fid,b.fsbbid as fsbbid from t_tpo_declare_main_tsd a "
                + "left join t_tcvat_dg_ybnsr b on a.fid=b.fid "
                + "where a.ftemplatetype in ('draft_zzsybnsr_sjjt') "
                + "and b.fsbbid is not null and b.fsbbid !='' and b.fsbbid !=' '";
        String ybnsrHzJtQuerySql = "select a.fid as fid,b.fsbbid as fsbbid from t_tpo_declare_main_tsd a "
                + "left join t_tcvat_dg_ybnsr_ybhz b on a.fid=b.fid "
                + "where a.ftemplatetype in ('draft_zzsybnsr_ybhz_sjjt',"
                    + "'draft_zzsybnsr_hz_zjg_sjjt',"
                    + "'draft_zzsybnsr_yz_zjg_sjjt',"
                    + "'draft_zzsybnsr_yz_fzjg_Sjjt') "
                + " and b.fsbbid is not null and b.fsbbid !='' and b.fsbbid !=' '";
        // %s is filled with the quoted fsbbid list, and only rows 34, 42, 50 and 58 feed the
        // ordinary sum.
        String ybnsrZlbQuerySql = "select fsbbid,fybxm,fjzjtxm,fewblxh from t_tcvat_zlb_ybnsr "
                + "where fsbbid in (%s) and fewblxh in ('34','42','50','58')";
        //汇总附表只取31栏
        String ybnsrHzZlbQuerySql = "select fsbbid,fybxm,fjzjtxm,fewblxh from t_tcvat_zlb_ybnsr_ybhz "
                + "where fsbbid in (%s) and fewblxh in ('31')";
        // Each parameter pair holds the computed sum first and fid second, matching the Object[]
        // order built below.
        String updateSql = "update t_tpo_declare_main_tsd set fjtynsesum = ? where fid=?;";

        List<Object[]> paramList = new ArrayList<>();

        List<Map<String, Object>> ybnsrJtQueryResult = queryMaps(ybnsrJtQuerySql);

        // Skipped when no ordinary declaration matches, so the IN list is never formatted empty.
        if(ybnsrJtQueryResult!=null && ybnsrJtQueryResult.size() > 0){
            // Builds the IN list text: for example, ids A and B give 'A','B'.
            String fsbbids = ybnsrJtQueryResult.stream().map(row -> row.get("FSBBID"))
                    .map(value -> "'" + value + "'").collect(Collectors.joining(","));
            // Maps fsbbid back to the declaration fid. When two declarations share one fsbbid, the
            // later row's fid wins and only that declaration receives the sum.
            Map<Object, Object> fidMap = ybnsrJtQueryResult.stream().collect(
                    Collectors.toMap(
                            row -> row.get("FSBBID"), // 键
                            row -> row.get("FID"), // 值
                            (existing, replacement) -> replacement // 如果键重复，保留替换值
                    )
            );

            ybnsrZlbQuerySql = String.format(ybnsrZlbQuerySql,fsbbids);
            List<Map<String, Object>> ybnsrZlbQueryResult = queryMaps(ybnsrZlbQuerySql);
            //按申报表分组
            Map<Object, List<Map<String, Object>>> sbbGroup = ybnsrZlbQueryResult.stream()
                    .collect(Collectors.groupingBy(row -> row.get("FSBBID")));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : sbbGroup.entrySet()) {
                String fsbbid = (String)entry.getKey();
                Object fid = fidMap.get(fsbbid);
                //34栏取一般项目与即征即退项目之和，其余栏次只取一般项目
                BigDecimal fjtynsesum = entry.getValue().stream().map(row ->{
                    if("34".equals(row.get("FEWBLXH"))){
                        return BigDecimalUtil.addObjects(row.get("FYBXM"),row.get("FJZJTXM"));
                    }else{
                        return (BigDecimal)row.get("FYBXM");
                    }
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                paramList.add(new Object[]{fjtynsesum,fid});
            }
    }

        // The summary set repeats the same steps against the ybhz tables and appends its pairs to
        // the same paramList.
        List<Map<String, Object>> ybnsrHzJtQueryResult = queryMaps(ybnsrHzJtQuerySql);
        if(ybnsrHzJtQueryResult!=null && ybnsrHzJtQueryResult.size() > 0){
            String fsbbids = ybnsrHzJtQueryResult.stream().map(row -> row.get("FSBBID"))
                    .map(value -> "'" + value + "'").collect(Collectors.joining(","));
            Map<Object, Object> fidMap = ybnsrHzJtQueryResult.stream().collect(
                    Collectors.toMap(
                            row -> row.get("FSBBID"), // 键
                            row -> row.get("FID"), // 值
                            (existing, replacement) -> replacement // 如果键重复，保留替换值
                    )
            );

            ybnsrHzZlbQuerySql = String.format(ybnsrHzZlbQuerySql,fsbbids);
            List<Map<String, Object>> ybnsrHzZlbQueryResult = queryMaps(ybnsrHzZlbQuerySql);
            //按申报表分组
            Map<Object, List<Map<String, Object>>> sbbGroup = ybnsrHzZlbQueryResult.stream()
                    .collect(Collectors.groupingBy(row -> row.get("FSBBID")));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : sbbGroup.entrySet()) {
                String fsbbid = (String)entry.getKey();
                Object fid = fidMap.get(fsbbid);
                // Every row here is row 31, so both columns are always added: 7 and 2 give 9.
                BigDecimal fjtynsesum = entry.getValue().stream().map(row ->
                    BigDecimalUtil.addObjects(row.get("FYBXM"),row.get("FJZJTXM"))
                ).reduce(BigDecimal.ZERO, BigDecimal::add);
                paramList.add(new Object[]{fjtynsesum,fid});
            }
        }

        // With nothing to write, returns before any transaction is opened.
        if(paramList.size()==0){
            return;
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                Long startTimeMs = System.currentTimeMillis();
                addLog(INFO, updateSql);
                addLog(INFO, String.format("The params size %d", paramList.size()));
                // Batches hold at most 200 pairs, so 450 pairs run as 200, 200 and 50.
                List<List<Object[]>> partition = Lists.partition(paramList, 200);
                for (List<Object[]> objects : partition) {
                    DBUtils.executeBatch(updateSql, objects);
                }
                Long endTimeMs = System.currentTimeMillis();
                addLog(INFO, String.format("The result, use time %d", endTimeMs - startTimeMs));
            } catch (Throwable t) {
                // A failure in any batch rolls back all batches of this transaction. Rethrowing
                // lets beforeExecuteSqlWithResult report the upgrade as failed.
                txHandle.markRollback();
                LOGGER.error(ERROR_INFO, t);
                throw t;
            }
        }
    }

    /**
     * Logs the SQL, runs it through DBUtils.query, then logs the row count and elapsed
     * milliseconds. Callers read the rows by upper-case column names such as FSBBID.
     */
    private  List<Map<String, Object>> queryMaps(String sql){
        addLog(INFO, sql);
        long startTime = System.currentTimeMillis();
        List<Map<String, Object>> preProjects = DBUtils.query(sql);
        long endTime = System.currentTimeMillis();
        addLog(INFO, String.format("The result size is %d, use time %d", preProjects.size(), endTime - startTime));
        return preProjects;
    }
}
