/*
 * Builds the rows for a branch allocation grid. The allocation records for the given org and
 * period are fetched through DynamicRowFetchService, along with the taxpayer identity of each
 * sub-org. Each record whose sub-org has an identity becomes one row of twelve sales, ratio and
 * allocated-tax fields, copied unchanged under keys prefixed "tcvat_ybqyhzsb_fzjg#". Rows keep the
 * order of the returned records, and records without an identity are skipped.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.service.dynamicrow.DynamicRowFetchService;

/**
 *下方grid增行取数插件
 */
public class TcvatYzEjjgseftFetchDataPlugin extends AbstractDynamicListBasePlugin {
	private static final String DYNAMIC_TABLE = "tcvat_ybqyhzsb_fzjg";
	private static final String SPLIT = "#";
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
		// orgId, startdate and enddate are passed through as Strings to the service queries.
		String orgId = (String) extendParams.get("orgId");
		String startData = (String) extendParams.get("startdate");
		String endData = (String) extendParams.get("enddate");
		// 查询增量表中所有子机构的增值税附征分配表
		DynamicObjectCollection jgfpbList = DynamicRowFetchService.queryZlbJgfpb(orgId, startData, endData);
		if (!jgfpbList.isEmpty()) {
			// 拿到jgfpbList中的org集合
			List<Long> suborgList = jgfpbList.stream().map((item) -> item.getLong("suborg"))
					.collect(Collectors.toList());
			// 查询出所有子机构下的企业信息
			Map<Long, DynamicObject> nsrDataMap = DynamicRowFetchService.queryOrgUnifiedsocialcodeAndTaxpayer(suborgList);

				for (DynamicObject row : jgfpbList) {
					// 拿到子机构id
					long suborg = row.getLong("suborg");
					// 拿到子机构的企业信息
					DynamicObject nsrData = nsrDataMap.get(suborg);

					// Without a taxpayer identity the record is dropped entirely, so the grid can
					// have fewer rows than jgfpbList.
					if (nsrData!=null) {
						Map<String, Object> result = new HashMap<>();
						result.put(DYNAMIC_TABLE + SPLIT + "nsrsbh", nsrData.getString("unifiedsocialcode"));
						result.put(DYNAMIC_TABLE + SPLIT + "nsrmc", nsrData.getString("taxpayer"));
						// Values are copied as read without rounding or summing. Each sales, ratio
						// and tax triple comes straight from the stored allocation.
						result.put(DYNAMIC_TABLE + SPLIT + "xssr", row.getBigDecimal("xssr"));
						result.put(DYNAMIC_TABLE + SPLIT + "fpbl", row.getBigDecimal("fpbl"));
						result.put(DYNAMIC_TABLE + SPLIT + "fpse", row.getBigDecimal("fpse"));
						result.put(DYNAMIC_TABLE + SPLIT + "jzjtxssr", row.getBigDecimal("jzjtxssr"));
						result.put(DYNAMIC_TABLE + SPLIT + "jzjtfpbl", row.getBigDecimal("jzjtfpbl"));
						result.put(DYNAMIC_TABLE + SPLIT + "jzjtfpse", row.getBigDecimal("jzjtfpse"));
						result.put(DYNAMIC_TABLE + SPLIT + "ysfwxssr", row.getBigDecimal("ysfwxssr"));
						result.put(DYNAMIC_TABLE + SPLIT + "ysfwfpbl", row.getBigDecimal("ysfwfpbl"));
						result.put(DYNAMIC_TABLE + SPLIT + "ysfwfpse", row.getBigDecimal("ysfwfpse"));
						result.put(DYNAMIC_TABLE + SPLIT + "ysfwjzjtxssr", row.getBigDecimal("ysfwjzjtxssr"));
						result.put(DYNAMIC_TABLE + SPLIT + "ysfwjzjtfpbl", row.getBigDecimal("ysfwjzjtfpbl"));
						result.put(DYNAMIC_TABLE + SPLIT + "ysfwjzjtfpse", row.getBigDecimal("ysfwjzjtfpse"));
						maps.add(result);
				}
			}
		}
		return maps;
	}

}
