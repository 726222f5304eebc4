/*
 * Builds the rows of the government-agency allocation list for one organisation and one tax
 * period, returning an empty list when no policy confirmation, declare plan or apportion data
 * exists. The share ratio record gives the tax payable and taxable sales used as a ratio, the
 * policy confirmation picks the level 1 and level 2 organisations that become rows, and the
 * declare plan supplies level 3 organisations grouped under their parent. For each row
 * organisation, apportion figures are summed for itself and any level 3 children, and the summed
 * normal tax sale is multiplied by the ratio to give the allocated amount.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 政府机关分配表动态取数插件
 *
 */
public class TcvatYbhzYzTaxShareCalculateFetchDataPlugin extends AbstractDynamicListBasePlugin {


	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		List<Map<String, Object>> resultMapList = new ArrayList<>(10);
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

		// Long.parseLong throws NumberFormatException if orgid is absent or not numeric, so the
		// caller must always pass it as a numeric string.
		long orgId = Long.parseLong((String) extendParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) extendParams.get("startdate"));
		Date skssqz = DateUtils.stringToDate((String) extendParams.get("enddate"));
		// Both bounds are equality tests, so only records whose period exactly matches the
		// requested start and end dates are read.
		QFilter dateFilter = new QFilter("startdate","=",skssqq).and(new QFilter("enddate","=",skssqz));

		DynamicObject ratioObject = QueryServiceHelper.queryOne("tcvat_zlb_yz_share_ratio", "ynse,ysxse",
				new QFilter[]{new QFilter("org", QCP.equals, orgId),dateFilter});
		// With no ratio record these defaults give a ratio of 0 divided by 1, so every allocated
		// amount is zero.
		BigDecimal ynse = BigDecimal.ZERO;
		BigDecimal ysxse = BigDecimal.ONE;
		if(null!=ratioObject){
			ynse = ratioObject.getBigDecimal("ynse");
			ysxse = ratioObject.getBigDecimal("ysxse");
		}


		// 获取政策确认表的数据,确认好所在地区的机构；
		DynamicObject[] policyConfirm = BusinessDataServiceHelper.load("tcvat_ybhz_policy_confirm","hzentryentity.assignorg , hzentryentity.levelname",
				new QFilter[]{new QFilter("orgid", QCP.equals, orgId),dateFilter}, "hzentryentity.levelname");
		// Only the first loaded confirmation bill is used below.
		if(policyConfirm.length==0) {
			return resultMapList;
		}
		DynamicObjectCollection hzentryentity = policyConfirm[0].getDynamicObjectCollection("hzentryentity");
		// Keeps entries at level "1" or "2" in levelname order; each assignorg id becomes one
		// output row.
		List<Long> suborgList = hzentryentity.stream().filter(entry -> "1".equals(entry.getString("levelname"))||"2".equals(entry.getString("levelname"))).map(entry -> entry.getDynamicObject("assignorg").getLong("id")).collect(Collectors.toList());

		//已获取到下层机构，第三层级；
		DynamicObject orgDeclarePlan = OrgUtils.getOrgDeclarePlan(Long.valueOf((String) extendParams.get("orgid")), DateUtils.stringToDate((String) extendParams.get("startdate")), DateUtils.stringToDate((String) extendParams.get("enddate")));
		if(null==orgDeclarePlan){
			return resultMapList;
		}
		DynamicObjectCollection orgrow = orgDeclarePlan.getDynamicObjectCollection("orgrow");
		// Groups level 3 rows by parent id string, using "0" when the parent is null.
		Map<String, List<DynamicObject>> thirdOrgList = orgrow.stream()
				.filter(item -> "3".equals(item.getString("levelname")))
				.collect(Collectors.groupingBy(item -> null != item.getString("parentid_id") ? item.getString("parentid_id") : "0"));

		//查询政府机关分配表数据；
		DynamicObjectCollection apportionCollection = QueryServiceHelper.query("tcvat_zlb_yz_apportion", "suborg,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount",
				new QFilter[]{new QFilter("org", QCP.equals, orgId), dateFilter});
		if(apportionCollection.size()==0){
			return resultMapList;
		}
		// Keyed by suborg id string; if two apportion rows share a suborg, the first one wins.
		Map<String, DynamicObject> suborgDataMap = apportionCollection.stream().collect(Collectors.toMap(key -> key.getString("suborg"), value -> value,(first,second)->first));

		for (Long suborg : suborgList) {
			Map<String, Object> rowMap=new HashMap<>(16);
			// 获取企业的主档数据填写进去
			DynamicObject taxmain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(suborg).getData();
			// When no tax main record exists, the name, credit code and tax office columns are
			// simply left out of the row.
			if (null != taxmain) {
				rowMap.put("tcvat_ybhz_yz_zfjgfpb#corporatename", taxmain.getDynamicObject("taxorg").getString("taxpayer"));
				rowMap.put("tcvat_ybhz_yz_zfjgfpb#unifiedsocialcode", taxmain.getDynamicObject("taxorg").getString("unifiedsocialcode"));
				rowMap.put("tcvat_ybhz_yz_zfjgfpb#taxoffice", taxmain.getDynamicObject("taxoffice").getString("id"));

			}
			//计算取值；
			//获取二级和三级机构的的数据,如果有三级机构则展开一级的数据需要汇总三级机构的数据，如果没有三级机构，直接获取二级机构的数据；
			BigDecimal normaltaxsale = BigDecimal.ZERO;
			BigDecimal simpletaxamount = BigDecimal.ZERO;
			// Example: for suborg 100 with level 3 children 101 and 102, the apportion figures of
			// 101, 102 and 100 itself are all added together.
			List<DynamicObject> suborgDynamic = thirdOrgList.get(String.valueOf(suborg));
			if (null == suborgDynamic) {
				DynamicObject object = suborgDataMap.get(String.valueOf(suborg));
				if (null != object) {
					normaltaxsale = normaltaxsale.add(object.getBigDecimal("normaltaxsale"));
					simpletaxamount = simpletaxamount.add(object.getBigDecimal("simpletaxamount"));
				}
			} else {
				for (DynamicObject obj : suborgDynamic) {
					DynamicObject object = suborgDataMap.get(obj.getDynamicObject("orgid").getString("id"));
					if (null != object) {
						normaltaxsale = normaltaxsale.add(object.getBigDecimal("normaltaxsale"));
						simpletaxamount = simpletaxamount.add(object.getBigDecimal("simpletaxamount"));
					}
				}
				DynamicObject object = suborgDataMap.get(String.valueOf(suborg));
				if (null != object) {
					normaltaxsale = normaltaxsale.add(object.getBigDecimal("normaltaxsale"));
					simpletaxamount = simpletaxamount.add(object.getBigDecimal("simpletaxamount"));
				}
			}
			rowMap.put("tcvat_ybhz_yz_zfjgfpb#normaltaxsale", normaltaxsale);
			// Ratio is rounded to 10 decimals before multiplying, e.g. ynse 30 and ysxse 1000 give
			// 0.0300000000, so a normal tax sale of 500 yields 15.0000000000; a zero ysxse returns
			// zero instead of dividing.
			rowMap.put("tcvat_ybhz_yz_zfjgfpb#ynsefpe", ysxse.compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO:normaltaxsale.multiply(ynse.divide(ysxse,10, RoundingMode.HALF_UP)));
			// The simple-method tax amount is passed through without applying the ratio.
			rowMap.put("tcvat_ybhz_yz_zfjgfpb#jyjsynse", simpletaxamount);
			resultMapList.add(rowMap);
		}
		// Holds one row per selected organisation, with zero amounts for those lacking apportion
		// data.
		return resultMapList;
	}
}
