/*
 * Converts stored ratio columns of certain VAT declarations from percentages to decimals by
 * dividing them by 100. It only touches declarations that still have a t_tcvat_sb_fjsf row with
 * fsl above 1. beforeExecuteSqlWithResult wraps update and turns any throwable into a failed
 * UpgradeResult that carries the stack trace. update checks that six tables exist and looks up
 * three groups of declaration ids by taxpayer type or template number. It narrows each group to
 * the ids still needing conversion, then runs batched UPDATEs in one new transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class HZRateToDecimalUpgradeFixService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(HZRateToDecimalUpgradeFixService.class);

    /**
     * Returns this instance as the upgrade service handed to the base class.
     */
    @Override
    protected IUpgradeService getService() {

        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Errors are caught here rather than propagated, so the caller receives success=false with the
     * stack trace in errorInfo; on success, both log and errorInfo carry SUCCESS_INFO.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "HZRateToDecimalUpgradeFixService DATA UPGRADE START");
        final long startTime = System.currentTimeMillis();
        try {

            update();

        } catch (final Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("HZRateToDecimalUpgradeFixService DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    public void update() {
        // getSql fills each %s with a comma-joined list of already quoted values, so two template
        // numbers become fnumber in ('…','…').
        String selectTemplateid = "select fid from " + "t_bdtaxr_template_main" + "  where fnumber in (%s)";
        // The fb5 group holds declarations of four taxpayer types; their t_tcvat_sb_fjsf rates are
        // the ones converted.
        String selectFb5UpdateFid = "select fid from " + "t_tctb_declare_main" + " where fnsrtype in ('zzsybnsr_hz_zjg','zzsybnsr_ybhz','zzsybnsr_yz_zjg','zzsybnsr_yz_fzjg')";
        // The fp group holds declarations of type zzsybnsr_ybhz plus those using the BOYZ Shandong
        // template.
        String selectFpUpdateFid = "select fid from " + "t_tctb_declare_main" + " where fnsrtype in ('zzsybnsr_ybhz') or ftemplateid in (%s)";
        String selectEjfpUpdateFid = "select fid from " + "t_tctb_declare_main" + " where ftemplateid in (%s)";

        // 只处理税率仍以百分数保存（大于1）的申报表
        String selectNeedUpdateFid = "select distinct fsbbid from " + "t_tcvat_sb_fjsf" + " where fsl is not null and fsl > 1";
        // Dividing by 100 turns a stored 13 into 0.13; fsl and fjzbl are converted together in one
        // statement.
        String updateFb5TcvatSbFjsf = "update " + "t_tcvat_sb_fjsf" + " set fsl = fsl / 100,fjzbl = fjzbl / 100 where fsbbid in (%s)";
        String updateFpTcvatYbqyhzsbFpb = "update " + "t_tcvat_ybqyhzsb_fpb" + " set ffixratio = ffixratio /100 ,flwfpbl = flwfpbl / 100,fjzjtfpbl = fjzjtfpbl / 100,fysfwfpbl = fysfwfpbl / 100,fysfwjzjtfpbl = fysfwjzjtfpbl / 100 where fsbbid in (%s)";
        String updateFpTcvatYbqyhzsbFzjg = "update " + "t_tcvat_ybqyhzsb_fzjg" + " set ffpbl = ffpbl / 100,fjzjtfpbl = fjzjtfpbl / 100,fysfwfpbl = fysfwfpbl / 100,fysfwjzjtfpbl = fysfwjzjtfpbl / 100 where fsbbid in (%s)";
        String updateEjfpTcvatYbhzYzZfjgfpb = "update " + "t_tcvat_ybhz_yz_zfjgfpb" + " set ffpbl = ffpbl / 100,ffpl = ffpl / 100 where fsbbid in (%s)";
        final DBRoute dbRoute = DBRoute.of("taxc");
        // Every table must exist; if any one is missing, the method logs an error and returns
        // normally, so the upgrade result still reports success.
        final boolean isExist = DB.exitsTable(dbRoute, "t_tctb_declare_main")
                && DB.exitsTable(dbRoute, "t_bdtaxr_template_main") && DB.exitsTable(dbRoute, "t_tcvat_sb_fjsf")
                && DB.exitsTable(dbRoute, "t_tcvat_ybqyhzsb_fpb") && DB.exitsTable(dbRoute, "t_tcvat_ybqyhzsb_fzjg")
                && DB.exitsTable(dbRoute, "t_tcvat_ybhz_yz_zfjgfpb");

        if (!isExist) {
            LOGGER.error("any table not exist!");
            addLog(ERROR, "any table not exist!");
            return;
        }
        // Template ids for both template numbers feed the ejfp group, while only the BOYZ id feeds
        // the fp group.
        final List<String> shandongTemplateIds = getIds(getSql(selectTemplateid, Arrays.asList("'VAT-HOYZ-202201-SHANDONG'", "'VAT-BOYZ-202201-SHANDONG'")));
        final List<String> shandongFzjgTemplateIds = getIds(getSql(selectTemplateid, Collections.singletonList("'VAT-BOYZ-202201-SHANDONG'")));
        List<String> fb5UpdateDeclareIds = getIds(selectFb5UpdateFid);
        List<String> fpUpdateDeclareIds = getIds(getSql(selectFpUpdateFid, shandongFzjgTemplateIds));

        List<String> ejfpUpdateDeclareIds = getIds(getSql(selectEjfpUpdateFid, shandongTemplateIds));
        // Reads FSBBID rather than FID. If no row has fsl above 1, nothing is left to convert and
        // the method returns before opening a transaction.
        List<String> needUpdateDeclareIds = get(selectNeedUpdateFid, "FSBBID");
        if (CollectionUtils.isEmpty(needUpdateDeclareIds)) {
            return;
        }
        // retainAll compares the quoted strings, so declaration 100 ('100') stays only if an fjsf
        // row with fsbbid 100 still has fsl > 1. The fp and ejfp tables of that declaration are
        // then converted without checking their own values.
        fb5UpdateDeclareIds.retainAll(needUpdateDeclareIds);
        fpUpdateDeclareIds.retainAll(needUpdateDeclareIds);
        ejfpUpdateDeclareIds.retainAll(needUpdateDeclareIds);
        // All batches share one new transaction. Any exception marks it for rollback and is
        // rethrown wrapped, which beforeExecuteSqlWithResult turns into a failed result.
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                //比例由百分数转为小数，每批500个申报表
                if (!CollectionUtils.isEmpty(fb5UpdateDeclareIds)) {
                    // Lists.partition yields consecutive views of at most 500 ids, so 1,201 ids
                    // run as batches of 500, 500 and 201, keeping each IN list bounded.
                    final List<List<String>> partition = Lists.partition(fb5UpdateDeclareIds, 500);
                    for (final List<String> ids : partition) {
                        DBUtils.execute(getSql(updateFb5TcvatSbFjsf, ids));
                    }
                }
                if (!CollectionUtils.isEmpty(fpUpdateDeclareIds)) {
                    final List<List<String>> partition = Lists.partition(fpUpdateDeclareIds, 500);
                    for (final List<String> ids : partition) {
                        // Both fp tables are updated with the same id batch before moving to the
                        // next one.
                        DBUtils.execute(getSql(updateFpTcvatYbqyhzsbFpb, ids));
                        DBUtils.execute(getSql(updateFpTcvatYbqyhzsbFzjg, ids));
                    }
                }
                if (!CollectionUtils.isEmpty(ejfpUpdateDeclareIds)) {
                    final List<List<String>> partition = Lists.partition(ejfpUpdateDeclareIds, 500);
                    for (final List<String> ids : partition) {
                        DBUtils.execute(getSql(updateEjfpTcvatYbhzYzZfjgfpb, ids));
                    }

                }
            } catch (final Exception ex) {
                addLog(ERROR, "HZRateToDecimalUpgradeFixService DATA UPGRADE FAIL");
                LOGGER.error("HZRateToDecimalUpgradeFixService DATA UPGRADE FAIL");
                addLog(ERROR, ex.toString());
                LOGGER.error(ex);
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * An empty list becomes in (null), which matches no row, so the statement runs harmlessly
     * instead of producing the invalid "in ()".
     */
    private String getSql(final String sql, final List<String> params) {
        return String.format(sql, params.isEmpty() ? "null" : String.join(",", params));
    }

    private List<String> getIds(final String sql) {
        return get(sql, "FID");
    }

    /**
     * Wraps each value of the named column in single quotes so the list can go straight into an IN
     * clause. An empty or null result yields a new ArrayList, so callers can still call retainAll
     * on it.
     */
    private List<String> get(final String sql, final String field) {
        final List<Map<String, Object>> resultList = DBUtils.query(sql);
        if (CollectionUtils.isEmpty(resultList)) {
            return new ArrayList<>();
        }
        return resultList.stream().map(row -> "'" + row.get(field) + "'").collect(Collectors.toList());
    }
}
