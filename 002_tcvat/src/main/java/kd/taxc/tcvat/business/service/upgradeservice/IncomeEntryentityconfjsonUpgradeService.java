/*
 * Fills in blank rule-entry tax rate configuration from the income rules.
 * beforeExecuteSqlWithResult times update() and turns any throwable into a failed UpgradeResult.
 * update() first checks that the income rule table exists on the "taxc" route. It then loads the
 * tax rates as fractions keyed by id and the rule rows that need filling, and writes all updates
 * in one new transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 收入确认规则引擎json数据迁移
 */
public class IncomeEntryentityconfjsonUpgradeService extends AbstractUpgradeFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(IncomeEntryentityconfjsonUpgradeService.class);
	public static final String T_TCVAT_RULE_INCOME = "t_tcvat_rule_income";

	protected IUpgradeService getService() {
		return this;
	}

	@Override
	protected Log getLogger() {
		return LOGGER;
	}

	/**
	 * A result is always returned, and success is false only when update() throws. On failure the
	 * log gets currentData plus ERROR_INFO, while the error info gets currentData plus the full
	 * stack trace.
	 */
	public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
		final UpgradeResult result = new UpgradeResult();
		boolean success = true;
		String log = SUCCESS_INFO;
		String info = SUCCESS_INFO;
		addLog(INFO, "DATA UPGRADE START");
		final long startTime = System.currentTimeMillis();
		try {
			update();
		} catch (final Throwable t) {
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

	public void update() {
		final DBRoute dbRoute = DBRoute.of("taxc");
		// A missing table is only logged and nothing is changed, so the upgrade result still
		// reports success.
		final boolean isExist = DB.exitsTable(dbRoute, T_TCVAT_RULE_INCOME);
		if (!isExist) {
			addLog(ERROR, String.format("The %s is not exist!", T_TCVAT_RULE_INCOME));
			return;
		}



		// The rate map is built once so that each rule row needs only a map lookup.
		Map<String, String> taxrateMap = getTaxRateCollection();

		ArrayList<Object[]> paramList = new ArrayList<>();
		List<Map<String, Object>> ruleCollection = getRuleCollection();
		if (null != ruleCollection && ruleCollection.size() > 0) {
			for (Map<String, Object> map : ruleCollection) {
				//收入规则表的税率id
				String ftaxrateid = String.valueOf(map.get("FTAXRATEID"));
				//rule-entry表的entryid
				String fentryid = String.valueOf(map.get("FENTRYID"));
				//在收入税率表中作匹配 得到rule-entry表中的entryentityconfjson
				String taxrate = taxrateMap.get(ftaxrateid);
				Object[] objects;
				// A rate id with no match, or a blank rate, falls back to "0.00".
				if (StringUtil.isNotBlank(taxrate)) {
					objects = new Object[]{taxrate, Long.valueOf(fentryid)};
				} else {
					// 没有找到匹配的，直接用0.00
					objects = new Object[]{"0.00", Long.valueOf(fentryid)};
				}
				paramList.add(objects);
			}
			if (paramList.size() > 0) {
				// The batch runs in its own transaction, and a failure marks it for rollback so
				// none of the entries change. The exception is only logged and not rethrown, so
				// the result still reports success.
				try (final TXHandle txHandle = TX.requiresNew()) {
					try {
						//更新rule-entry表中的entryentityconf  和   entryentityconfjson
						DBUtils.executeBatch("update t_tcvat_rule_entry set fentryentityconf='rate', fentryentityconfjson=? where fentryid=?;", paramList);
					} catch (Exception ex) {
						LOGGER.error(ex);
						txHandle.markRollback();
					}
				}
			}
		}

	}

	/**
	 * 获取符合规则的数据
	 */
	public List<Map<String, Object>> getRuleCollection() {
		// Pairs each income rule's tax rate id with the entry ids of the same fid whose json is
		// empty or a single space.
		String sql = "select t1.ftaxrateid,t2.fentryid from t_tcvat_rule_income t1 left join t_tcvat_rule_entry t2 on t1.fid = t2.fid where fentryentityconfjson='' or fentryentityconfjson=' ' or fentryentityconfjson=null;";
		List<Map<String, Object>> query = DBUtils.query(sql);
		return query;
	}


	/**
	 * 从收入税率表中取出key为id、value为值的税率  放到map中
	 */
	public Map<String, String> getTaxRateCollection() {
		String sql = "select fid,fnumber from t_tpo_tcvat_taxrates";
		List<Map<String, Object>> query = DBUtils.query(sql);
		// Keys use String.valueOf so they match the String.valueOf(FTAXRATEID) lookups in
		// update().
		Map<String, String> map = query.stream().collect(Collectors.toMap(
				row -> String.valueOf(row.get("FID")),
				row -> {
					String number = (String) row.get("FNUMBER");

					// The percent sign is dropped and the value is divided by 100, so "13%" gives
					// 13 / 100 = 0.13, stored as "0.13".
					BigDecimal rate = BigDecimalUtil.toBigDecimal(number.replace("%", "")).divide(BigDecimalUtil.toBigDecimal(100));

					return rate.toString();
				},
				(existing, replacement) -> existing));
		return map;
	}
}
