/*
 * Converts ratio columns of selected VAT declarations from percentages to decimals, once per
 * database, guarded by a marker row in t_bdtaxr_plugin_upgrade. beforeExecuteSqlWithResult wraps
 * update and maps any throwable to a failed UpgradeResult. update returns early when the marker
 * exists or a target table is missing. Otherwise it gathers three groups of declaration ids by
 * taxpayer type or template number, runs batched divide-by-100 UPDATEs in one new transaction, and
 * then writes the marker.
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
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class HZRateToDecimalUpgradeService extends AbstractUpgradeFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(HZRateToDecimalUpgradeService.class);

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
	 * stack trace in errorInfo.
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey,
			final String sqlFileName) {
		final UpgradeResult result = new UpgradeResult();
		boolean success = true;
		String log = SUCCESS_INFO;
		String info = SUCCESS_INFO;
		addLog(INFO, "HZRateToDecimalUpgradeService DATA UPGRADE START");
		final long startTime = System.currentTimeMillis();
		try {

			update();

		} catch (final Throwable t) {
			success = false;
			log = currentData + '\n' + ERROR_INFO + '\n';
			info = currentData + '\n' + getStackTraceMessage(t);
			LOGGER.error(ERROR_INFO, t);
		}
		addLog(INFO, String.format("HZRateToDecimalUpgradeService DATA UPGRADE END,USE TIME(MS)：%S",
				System.currentTimeMillis() - startTime));
		logs.append(log);
		logs.append('\n');
		result.setLog(logs.toString());
		result.setSuccess(success);
		result.setEl("");
		result.setErrorInfo(info);
		return result;
	}

	public void update() {
		// Once a marker row with ftype HZRateToDecimalUpgradeService exists, later runs skip every
		// update; without the marker table, isUpgraded returns false and the run proceeds.
		if (isUpgraded()) {
			LOGGER.error("HZRateToDecimalUpgradeService already upgraded");
			addLog(INFO, "HZRateToDecimalUpgradeService already upgraded");
			return;
		}
		// The fb5 group holds declarations of four taxpayer types; their t_tcvat_sb_fjsf rates are
		// the ones converted.
		String selectFb5UpdateSql = "select fid from " + "t_tctb_declare_main"
				+ " where fnsrtype in ('zzsybnsr_hz_zjg','zzsybnsr_ybhz','zzsybnsr_yz_zjg','zzsybnsr_yz_fzjg')";
		String selectFpUpdateSql = "select fid from " + "t_tctb_declare_main"
				+ " where fnsrtype in ('zzsybnsr_ybhz') or ftemplateid in (%s)";
		String selectEjfpUpdateSql = "select fid from " + "t_tctb_declare_main"
				+ " where ftemplateid in (%s)";

		String selectTemplateidSql = "select fid from " + "t_bdtaxr_template_main" + "  where fnumber in (%s)";
		// These statements have no value condition, so a second run on the same declaration would
		// divide by 100 again, turning 0.13 into 0.0013; the isUpgraded check is what stops that.
		String updateFb5TcvatSbFjsf = "update " + "t_tcvat_sb_fjsf"
				+ " set fsl = fsl / 100,fjzbl = fjzbl / 100 where fsbbid in (%s)";
		String updateFpTcvatYbqyhzsbFpb = "update " + "t_tcvat_ybqyhzsb_fpb"
				+ " set ffixratio = ffixratio /100 ,flwfpbl = flwfpbl / 100,fjzjtfpbl = fjzjtfpbl / 100,fysfwfpbl = fysfwfpbl / 100,fysfwjzjtfpbl = fysfwjzjtfpbl / 100 where fsbbid in (%s)";
		String updateFpTcvatYbqyhzsbFzjg = "update " + "t_tcvat_ybqyhzsb_fzjg"
				+ " set ffpbl = ffpbl / 100,fjzjtfpbl = fjzjtfpbl / 100,fysfwfpbl = fysfwfpbl / 100,fysfwjzjtfpbl = fysfwjzjtfpbl / 100 where fsbbid in (%s)";
		String updateEjfpTcvatYbhzYzZfjgfpb = "update " + "t_tcvat_ybhz_yz_zfjgfpb"
				+ " set ffpbl = ffpbl / 100,ffpl = ffpl / 100 where fsbbid in (%s)";
		final DBRoute dbRoute = DBRoute.of("taxc");
		// If any table is missing, the method returns without writing a marker, so a later run
		// tries again.
		final boolean isExist = DB.exitsTable(dbRoute, "t_tctb_declare_main")
				&& DB.exitsTable(dbRoute, "t_bdtaxr_template_main")
				&& DB.exitsTable(dbRoute, "t_tcvat_sb_fjsf")
				&& DB.exitsTable(dbRoute, "t_tcvat_ybqyhzsb_fpb")
				&& DB.exitsTable(dbRoute, "t_tcvat_ybqyhzsb_fzjg")
				&& DB.exitsTable(dbRoute, "t_tcvat_ybhz_yz_zfjgfpb");

		if (!isExist) {
			LOGGER.error("any table not exist!");
			addLog(ERROR, "any table not exist!");
			return;
		}
		// Template ids for both template numbers feed the ejfp group, while only the BOYZ id feeds
		// the fp group.
		final List<String> shandongTemplateIds = getIds(getSql(selectTemplateidSql,
				Arrays.asList("'VAT-HOYZ-202201-SHANDONG'", "'VAT-BOYZ-202201-SHANDONG'")));
		final List<String> shandongFzjgTemplateIds = getIds(
				getSql(selectTemplateidSql, Collections.singletonList("'VAT-BOYZ-202201-SHANDONG'")));
		List<String> fb5UpdateDeclareIds = getIds(selectFb5UpdateSql);
		List<String> fpUpdateDeclareIds = getIds(getSql(selectFpUpdateSql, shandongFzjgTemplateIds));

		List<String> ejfpUpdateDeclareIds = getIds(getSql(selectEjfpUpdateSql, shandongTemplateIds));

		// All batches share one new transaction; on an exception it is marked for rollback and the
		// error is rethrown wrapped.
		try (final TXHandle txHandle = TX.requiresNew()) {
			try {
				//比例由百分数转为小数，每批500个申报表
				if (!CollectionUtils.isEmpty(fb5UpdateDeclareIds)) {
					// Lists.partition yields views of at most 500 ids, so 1,201 ids run as batches
					// of 500, 500 and 201.
					final List<List<String>> partition = Lists.partition(fb5UpdateDeclareIds, 500);
					addLog(INFO, "upgrade fb5");
					// Logs the statement template with the total id count, not the count per
					// batch.
					addLog(INFO, updateFb5TcvatSbFjsf + ":" + fb5UpdateDeclareIds.size());
					LOGGER.info("upgrade fb5");
					LOGGER.info(updateFb5TcvatSbFjsf + ":" + fb5UpdateDeclareIds.size());
					for (final List<String> ids : partition) {
						DBUtils.execute(getSql(updateFb5TcvatSbFjsf, ids));
					}
					LOGGER.info("upgrade fb5 end");
				}
				if (!CollectionUtils.isEmpty(fpUpdateDeclareIds)) {
					final List<List<String>> partition = Lists.partition(fpUpdateDeclareIds, 500);
					for (final List<String> ids : partition) {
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
				// The marker is written only after all three groups ran without an exception,
				// inside the same try, so its own failure also triggers the rollback path.
				saveUpgradeLog();
			} catch (final Exception ex) {
				addLog(ERROR, "HZRateToDecimalUpgradeService DATA UPGRADE FAIL");
				LOGGER.error("HZRateToDecimalUpgradeService DATA UPGRADE FAIL");
				addLog(ERROR, ex.toString());
				LOGGER.error(ex);
				txHandle.markRollback();
				throw new RuntimeException(ex);
			}
		}

	}

	/**
	 * Skips silently when the marker table is missing. Otherwise it inserts one row with a
	 * generated long id, the current date-time and FSUCCESS '1', and its ftype value is what
	 * isUpgraded queries.
	 */
	private void saveUpgradeLog() {
		if(!DB.exitsTable(DBRoute.of("taxc"),"t_bdtaxr_plugin_upgrade")){
			return;
		}
		String insertSql = "insert into t_bdtaxr_plugin_upgrade (FID,FTABLE,FKEY,FTYPE,FCREATETIME,FSUCCESS,FLOG) values (%s, %s, %s, %s, %s, %s, %s)";
		DBUtils.execute(String.format(insertSql, DB.genLongId("t_bdtaxr_plugin_upgrade"), "'HZRateToDecimalUpgradeService'",
				"'HZRateToDecimalUpgradeService'", "'HZRateToDecimalUpgradeService'", "'"+ DateUtils.getDateTime() +"'", "'1'", "'HZRateToDecimalUpgradeService'"));
	}

	private boolean isUpgraded() {
		if(!DB.exitsTable(DBRoute.of("taxc"),"t_bdtaxr_plugin_upgrade")){
			return false;
		}
		String isExistSql = "select fid from t_bdtaxr_plugin_upgrade where ftype = 'HZRateToDecimalUpgradeService'";
		return !CollectionUtils.isEmpty(DBUtils.query(isExistSql));
	}

	/**
	 * An empty list becomes in (null), which matches no row, so a lookup with no template ids runs
	 * harmlessly.
	 */
	private String getSql(final String sql, final List<String> params) {
		return String.format(sql, params.isEmpty() ? "null" : String.join(",", params));
	}


	/**
	 * Returns each FID wrapped in single quotes for direct use in an IN clause, or a new empty
	 * list when the query yields nothing.
	 */
	private List<String> getIds(final String sql) {
		final List<Map<String, Object>> resultList = DBUtils.query(sql);
		if (CollectionUtils.isEmpty(resultList)) {
			return new ArrayList<>();
		}
		return resultList.stream().map(row -> "'" + row.get("FID") + "'").collect(Collectors.toList());
	}

	private void deleteUpgradeLog() {
		if(!DB.exitsTable(DBRoute.of("taxc"),"t_bdtaxr_plugin_upgrade")){
			return;
		}
		String delSql = "delete from t_bdtaxr_plugin_upgrade where ftype = 'HZRateToDecimalUpgradeService'";
		DBUtils.execute(delSql);
	}

}
