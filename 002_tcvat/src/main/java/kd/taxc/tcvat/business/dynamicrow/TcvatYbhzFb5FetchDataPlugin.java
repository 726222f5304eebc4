/*
 * Builds the rows for a grid of surcharge allocations for sub-organizations. It reads the
 * allocation records for the given org and exact period with declaration "3", ordered by seqx. It
 * then loads each sub-org's first main-data category entry and its taxpayer identity. Each sub-org
 * found in both lookups gets three rows, one per item from getZsxmList, with keys prefixed
 * "tcvat_ybhz_fjsf_fpb#". Each row carries the summed allocated tax as its base and a rate that is
 * fetched only when that item's enable flag is set. Sub-orgs missing from either lookup produce no
 * rows.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 *下方grid增行取数插件
 */
public class TcvatYbhzFb5FetchDataPlugin extends AbstractDynamicListBasePlugin {
	private static final String YBHZ_ZLB_JGFPB = "tcvat_ybhz_zlb_jgfpb";
	private static final String DYNAMIC_TABLE = "tcvat_ybhz_fjsf_fpb";
	private static final String SPLIT = "#";
	/**
	 * Maps an orgplace value to the localized item label used for city maintenance tax rows. Any
	 * orgplace not among the three keys falls back to the cityarea label.
	 */
	private static Map<String,String> collectionMap = new HashMap<String,String>(4){{
		put("cityarea",ResManager.loadKDString("市区（增值税附征）", "TcvatYbhzFb5FetchDataPlugin_3", "taxc-tcvat", new Object[0]));
		put("nocityarea",ResManager.loadKDString("县城、镇（增值税附征）", "TcvatYbhzFb5FetchDataPlugin_4", "taxc-tcvat", new Object[0]));
		put("otherarea",ResManager.loadKDString("其他（增值税附征）", "TcvatYbhzFb5FetchDataPlugin_5", "taxc-tcvat", new Object[0]));
	}};
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
		// All three parameters are read as Strings; orgId is later parsed with Long.parseLong, so
		// it must be numeric text.
		String orgId = (String) extendParams.get("orgId");
		String startData = (String) extendParams.get("startdate");
		String endData = (String) extendParams.get("enddate");
		// 查询增量表中所有子机构的增值税附征分配表
		DynamicObjectCollection jgfpbList = queryZlbJgfpb(orgId, startData, endData);
		if (!jgfpbList.isEmpty()) {
			// 拿到jgfpbList中的org集合
			List<Long> suborgList = jgfpbList.stream().map((item) -> item.getLong("suborg"))
					.collect(Collectors.toList());
			// 查询子机构下的主档信息
			TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainFjsfByOrgId(suborgList);
			// Main data is keyed by taxorg.id and keeps only the first category entry. When two
			// records share an org, the first one wins. Records with an empty category collection
			// are filtered out, so their sub-orgs get no rows.
			Map<Long, DynamicObject> orgidMap = taxResult.getData().stream().filter(data -> EmptyCheckUtils
					.isNotEmpty(data.getDynamicObjectCollection("categoryentryentity")))
					.collect(Collectors.toMap(entry -> entry.getLong("taxorg.id"), entry -> entry
							.getDynamicObjectCollection("categoryentryentity").get(0), (first, second) -> first));
			// 查询出所有子机构下的企业信息
			Map<Long, DynamicObject> nsrDataMap = queryOrgUnifiedsocialcodeAndTaxpayer(suborgList);
			List<String> zsxmList = getZsxmList();
			for (DynamicObject row : jgfpbList) {
				// 拿到子机构id
				long suborg = row.getLong("suborg");
				// 拿到子机构的企业信息和主档信息
				DynamicObject nsrData = nsrDataMap.get(suborg);
				DynamicObject taxMain = orgidMap.get(suborg);
				if (nsrData != null && taxMain != null) {
					// 城建维护税是否开启分配
					String cswhjssenable1 = "1".equals(taxMain.getString("cswhjssenable")) ? "1" : "0";
					// 教育费是否开启分配
					String jyffjenable1 = "2".equals(taxMain.getString("jyffjenable")) ? "1" : "0";
					// 地方教育是否开启分配
					String dfjyffjenable1 = "3".equals(taxMain.getString("dfjyffjenable")) ? "1" : "0";
					// Rows per sub-org follow the list order: city maintenance tax, education
					// surcharge, then local education surcharge.
					for (String zsxm : zsxmList) {
						Map<String, Object> result = new HashMap<>();
						result.put(DYNAMIC_TABLE + SPLIT + "nsrsbh", nsrData.getString("unifiedsocialcode"));
						result.put(DYNAMIC_TABLE + SPLIT + "nsrmc", nsrData.getString("taxpayer"));
						result.put(DYNAMIC_TABLE + SPLIT + "zsxm", zsxm);
						// The base is the sum of the four allocated tax amounts, so fpse 100,
						// jzjtfpse 20, ysfwfpse 30 and ysfwjzjtfpse 0 give jsyj 150. The same base
						// is repeated on all three rows of the sub-org.
						result.put(DYNAMIC_TABLE + SPLIT + "jsyj", row.getBigDecimal("fpse")
								.add(row.getBigDecimal("jzjtfpse")).add(row.getBigDecimal("ysfwfpse"))
								.add(row.getBigDecimal("ysfwjzjtfpse")));
						// These defaults stay only if zsxm matches none of the three labels. They
						// are also the result for an item whose flag is off.
						String sl = "0";
						String zspm = "";
						// The comparison uses the same resource key as getZsxmList, so both sides
						// resolve to the same localized text and match in any locale.
						if (ResManager.loadKDString("城市维护建设税", "TcvatYbhzFb5FetchDataPlugin_0", "taxc-tcvat", new Object[0]).equals(zsxm)) {
							sl = "1".equals(cswhjssenable1)
									? getPolicyParams("CSWHJSS", startData, endData, String.valueOf(suborg)) : "0";
							// The item label depends on where the sub-org is located, while the
							// other two items use fixed labels.
							zspm = collectionMap.getOrDefault(taxMain.getString("orgplace"), collectionMap.get("cityarea"));
						} else if (ResManager.loadKDString("教育费附加", "TcvatYbhzFb5FetchDataPlugin_1", "taxc-tcvat", new Object[0]).equals(zsxm)) {
							sl = "1".equals(jyffjenable1)
									? getPolicyParams("JYFFJ", startData, endData, String.valueOf(suborg)) : "0";
							zspm = ResManager.loadKDString("增值税教育费附加", "TcvatYbhzFb5FetchDataPlugin_6", "taxc-tcvat", new Object[0]);
						} else if (ResManager.loadKDString("地方教育附加", "TcvatYbhzFb5FetchDataPlugin_2", "taxc-tcvat", new Object[0]).equals(zsxm)) {
							sl = "1".equals(dfjyffjenable1)
									? getPolicyParams("DFJYFJ", startData, endData, String.valueOf(suborg)) : "0";
							zspm = ResManager.loadKDString("增值税地方教育附加", "TcvatYbhzFb5FetchDataPlugin_7", "taxc-tcvat", new Object[0]);
						}
						result.put(DYNAMIC_TABLE + SPLIT + "zspm", zspm);
						// The rate is stored as the String returned by the assist params, not as a
						// number.
						result.put(DYNAMIC_TABLE + SPLIT + "sl", sl);
						maps.add(result);
					}
				}
			}
		}
		return maps;
	}

	/**
	 * 返回要计算的类型
	 */
	private List<String> getZsxmList() {
		return Arrays.asList(ResManager.loadKDString("城市维护建设税", "TcvatYbhzFb5FetchDataPlugin_0", "taxc-tcvat", new Object[0]),
				ResManager.loadKDString("教育费附加", "TcvatYbhzFb5FetchDataPlugin_1", "taxc-tcvat", new Object[0]),
				ResManager.loadKDString("地方教育附加", "TcvatYbhzFb5FetchDataPlugin_2", "taxc-tcvat", new Object[0]));
	}

	/**
	 * 查询增量表中所有子机构的增值税附征分配表
	 */
	private DynamicObjectCollection queryZlbJgfpb(String orgId, String startData, String endData) {
		// Start and end dates must match exactly, so records for an overlapping but different
		// period are not returned. Sorting by seqx fixes the order of the output rows.
		QFilter orgIdFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
		QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startData));
		QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endData));
		QFilter declarationFilter = new QFilter("declaration", QCP.equals, "3");
		DynamicObjectCollection cols = QueryServiceHelper.query(YBHZ_ZLB_JGFPB,
				"id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx",
				new QFilter[] { orgIdFilter, startFilter, endFilter, declarationFilter }, "seqx");

		return cols;
	}

	private Map<Long, DynamicObject> queryOrgUnifiedsocialcodeAndTaxpayer(List<Long> orgIds) {
		QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bastax_taxorg",
				"org, unifiedsocialcode, taxpayer", new QFilter[] { orgFilter });
		// The result is keyed by org id so query can look up each sub-org from the allocation
		// rows.
		return dynamicObject.stream().collect(Collectors.toMap((item) -> item.getLong("org"), (item) -> item));
	}

	/**
	 * 获取优惠标识
	 * @param param 优惠政策的code
	 * @param startdate 开始时间
	 * @param enddate 结束时间
	 * @param orgId 组织
	 */
	private String getPolicyParams(String param, String startdate, String enddate, String orgId) {
		// Only the first value returned for the policy code, org and period is used. When nothing
		// is configured the rate is "0".
		List<String> paramList = AssistService.queryAssistParams(param, orgId, startdate, enddate);
		if (paramList.size() > 0) {
			return paramList.get(0);
		}
		return "0";
	}
}
