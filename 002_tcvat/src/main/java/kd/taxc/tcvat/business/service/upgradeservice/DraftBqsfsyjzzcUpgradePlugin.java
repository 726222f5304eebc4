/*
 * Upgrade plugin that fills the blank fbqsfsyjzzc column of two VAT policy tables with direct SQL
 * through DBUtils. It first copies values already stored in t_tcvat_sb_fjsf_jz onto policy rows
 * with the same organization and period, using t_tctb_declare_main to turn a declaration id into
 * org and period. It then gives every row that is still blank, apart from rows whose aptitude is
 * zzsxgmnsr, "1" or "0" based on the organization's register type. The copy runs first, so the
 * fallback only fills what the copy left blank. getService returns the plugin itself, so the base
 * class runs beforeExecuteSqlWithResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class DraftBqsfsyjzzcUpgradePlugin extends AbstractUpgradeFormPlugin {

	public static final Log logger = LogFactory.getLog(DraftBqsfsyjzzcUpgradePlugin.class);

	
	/**
     * 升级服务实现
     *
     * @return 升级服务执行体
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    /**
     * 日志类
     *
     * @return log
     */
    @Override
    protected Log getLogger() {
        return logger;
    }
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		//申报表刷
		String sql1 = "select fsbbid,fbqsfsyjzzc from t_tcvat_sb_fjsf_jz where fsbbid != ' ' and fsbbid != '' and fsbbid is not null and fbqsfsyjzzc != ' ' and fbqsfsyjzzc != '' and fbqsfsyjzzc is not null";
		// The IN list and closing parenthesis are appended later, once the declaration ids are
		// known.
		String sql2 = "select fid,forgid,fskssqq,fskssqz,fnsrtype from t_tctb_declare_main where fid in (";
		// Both update statements only touch blank or null values, so values already present are
		// never overwritten.
		String updateSql1 = "update t_tcvat_policyconfirm set fbqsfsyjzzc = ? where (fbqsfsyjzzc = ' ' or fbqsfsyjzzc = '' or fbqsfsyjzzc is null) and forgid = ? and freportperiod >= ? and freportperiod <= ?";
		String updateSql2 = "update t_tcvat_ybhz_policy_conf set fbqsfsyjzzc = ? where (fbqsfsyjzzc = ' ' or fbqsfsyjzzc = '' or fbqsfsyjzzc is null) and forgid = ? and fstartdate = ? and fenddate = ?";
		List<Map<String, Object>> fjsfjz = DBUtils.query(sql1);
		if(!fjsfjz.isEmpty()) {
			// toMap throws if the same fsbbid appears twice; values are keyed by the declaration
			// id.
			Map<String, String> jzzcMap = fjsfjz.stream().collect(Collectors.toMap(o -> (String)o.get("FSBBID"), o -> (String)o.get("FBQSFSYJZZC")));
			Set<String> sbbIds = jzzcMap.keySet();
			sql2 += StringUtils.join(sbbIds.toArray(), ",") + ")";
			List<Map<String, Object>> sbbList = DBUtils.query(sql2);
			List<Object[]> params = new ArrayList<>(sbbIds.size());
			for(Map<String, Object> map : sbbList) {
				Object fogid = map.get("FORGID");
				Object fskssqq = map.get("FSKSSQQ");
				Object fskssqz = map.get("FSKSSQZ");
				Object fid = map.get("FID");
				String zc = jzzcMap.get(fid.toString());
				// The parameter order must match the placeholders: value, org, period start,
				// period end.
				params.add(new Object[] { zc, fogid, fskssqq, fskssqz });
			}
			DBUtils.executeBatch(updateSql1, params);
			// The same parameter arrays are reused; here the period must equal fstartdate and
			// fenddate exactly, while the first table uses a range on freportperiod.
			DBUtils.executeBatch(updateSql2, params);
		}
		// Concatenating with '' returns the register type as text, so it can be compared with the
		// string codes below.
		String sql5 = "select forgid,concat(fregistertype,'') as register from t_tctb_tax_main";
		List<Map<String, Object>> registerList = DBUtils.query(sql5);
		Map<Object, Object> registerMap = new HashMap<>();
		if (!registerList.isEmpty()) {
			// If an organization appears more than once, its first register type is kept.
			registerMap = registerList.stream().collect(Collectors.toMap(o -> o.get("FORGID"), o -> o.get("REGISTER"), (v1, v2) -> v1));
		}
		// Register types that yield "1"; any other type, or a missing one, yields "0".
		Set<String> gtgsh = Sets.newHashSet("410","411","412","413");
		String sql3 = "select fid,freportperiod,forgid,fdeadline from t_tcvat_policyconfirm where (fbqsfsyjzzc = ' ' or fbqsfsyjzzc = '' or fbqsfsyjzzc is null) and ftaxplayeraptitude != 'zzsxgmnsr'";
		String updateSql3 = "update t_tcvat_policyconfirm set fbqsfsyjzzc = ? where fid = ?";
		updatePolicy(sql3, updateSql3, registerMap, gtgsh);
		String sql4 = "select fid,fstartdate,fenddate,forgid,fdeadline from t_tcvat_ybhz_policy_conf where (fbqsfsyjzzc = ' ' or fbqsfsyjzzc = '' or fbqsfsyjzzc is null) and ftaxplayeraptitude != 'zzsxgmnsr'";
		String updateSql4 = "update t_tcvat_ybhz_policy_conf set fbqsfsyjzzc = ? where fid = ?";
		updatePolicy(sql4, updateSql4, registerMap, gtgsh);
		return null;
	}

	private void updatePolicy(String sql, String updateSql, Map<Object, Object> registerMap, Set<String> gtgsh) {
		List<Map<String, Object>> policy = DBUtils.query(sql);
		if (!policy.isEmpty()) {
			List<Object[]> params = new ArrayList<>(policy.size());
			for(Map<String, Object> map : policy) {
				Object forgid = map.get("FORGID");
				// Organizations without a tax_main row default to "", which gives "0"; for
				// example, register 411 gives "1" and register 200 gives "0".
				Object zc = registerMap.getOrDefault(forgid, "");
				zc = gtgsh.contains(zc.toString()) ? "1" : "0";
				params.add(new Object[] { zc, map.get("FID") });
			}
			DBUtils.executeBatch(updateSql, params);
		}
	}
}
