/*
 * Builds the rows of the VAT surcharge allocation table for a head organisation and a date range.
 * It reads the VAT allocation rows for the period and then loads, per branch, the surcharge
 * settings and the taxpayer ID and name. For every branch that has both records, it emits one row
 * per surcharge tax item. Each row carries a base amount, a tax item name and a rate. Keys take
 * the form table#field.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.service.dynamicrow.DynamicRowFetchService;

/**
 * 增值税附加税费分配表取数插件
 */
public class TcvatYzFb5FetchDataPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Prefix for every result key, for example "tcvat_ybhz_fjsf_fpb#nsrsbh", so that the template
     * can route each value to a column of this dynamic table.
     */
    private static final String DYNAMIC_TABLE = "tcvat_ybhz_fjsf_fpb";
    private static final String SPLIT = "#";

    /**
     * Maps a branch's orgplace code to the localized city maintenance tax item name. An orgplace
     * value outside these three keys falls back to the "cityarea" label.
     */
    private static Map<String, String> collectionMap = new HashMap<String, String>(4) {{
        put("cityarea", ResManager.loadKDString("市区（增值税附征）", "TcvatYzFb5FetchDataPlugin_0", "taxc-tcvat", new Object[0]));
        put("nocityarea", ResManager.loadKDString("县城、镇（增值税附征）", "TcvatYzFb5FetchDataPlugin_1", "taxc-tcvat", new Object[0]));
        put("otherarea", ResManager.loadKDString("其他（增值税附征）", "TcvatYzFb5FetchDataPlugin_2", "taxc-tcvat", new Object[0]));
    }};

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
        /************************** 1获取基本信息 **************************/
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        String orgId = (String) extendParams.get("orgId");
        String startData = (String) extendParams.get("startdate");
        String endData = (String) extendParams.get("enddate");
        /************************** 2分配表数据采集 **************************/
        //查询增值税应交分配表
        DynamicObjectCollection jgfpbList = DynamicRowFetchService.queryZlbJgfpb(orgId, startData, endData);
        // With no allocation rows the loop is skipped and an empty list is returned.
        if (!jgfpbList.isEmpty()) {
            //当前期间所有分支机构
            List<Long> suborgList = jgfpbList.stream().map(item -> item.getLong("suborg")).collect(Collectors.toList());
            // Keyed by branch id. Together with nsrDataMap it decides which branches produce
            // output.
            Map<Long, DynamicObject> orgidMap = DynamicRowFetchService.queryFjsfEnableMap(suborgList);
            //查询纳税人识别号和名称
            Map<Long, DynamicObject> nsrDataMap = DynamicRowFetchService.queryOrgUnifiedsocialcodeAndTaxpayer(suborgList);
            //查询增值税附加税费的税种
            List<String> zsxmList = DynamicRowFetchService.getZsxmList();
            // 组装数据
            for (DynamicObject row : jgfpbList) {
                long suborg = row.getLong("suborg");
                DynamicObject nsrData = nsrDataMap.get(suborg);
                DynamicObject taxMain = orgidMap.get(suborg);
                // A branch missing either its surcharge settings or its taxpayer record produces
                // no rows and is skipped silently.
                if (nsrData != null && taxMain != null) {
                    // Each flag counts as enabled only when its field holds a specific code ("1",
                    // "2" and "3" respectively); any other value, null included, becomes "0".
                    String cswhjssenable1 = "1".equals(taxMain.getString("cswhjssenable")) ? "1" : "0";
                    String jyffjenable1 = "2".equals(taxMain.getString("jyffjenable")) ? "1" : "0";
                    String dfjyffjenable1 = "3".equals(taxMain.getString("dfjyffjenable")) ? "1" : "0";
                    // One row per tax item per branch: 2 kept branches × 3 tax items give 6 maps.
                    for (String zsxm : zsxmList) {
                        Map<String, Object> result = new HashMap<>();
                        result.put(DYNAMIC_TABLE + SPLIT + "nsrsbh", nsrData.getString("unifiedsocialcode"));
                        result.put(DYNAMIC_TABLE + SPLIT + "nsrmc", nsrData.getString("taxpayer"));
                        result.put(DYNAMIC_TABLE + SPLIT + "zsxm", zsxm);
                        // The base is the sum of the four allocated VAT amounts on the row, for
                        // example 100 + 20 + 30 + 0 = 150. Every row of the same branch gets that
                        // same base.
                        result.put(DYNAMIC_TABLE + SPLIT + "jsyj", row.getBigDecimal("fpse").add(row.getBigDecimal("jzjtfpse")).add(row.getBigDecimal("ysfwfpse")).add(row.getBigDecimal("ysfwjzjtfpse")));
                        // A tax item that matches none of the three names below keeps rate "0" and
                        // an empty item name.
                        String sl = "0";
                        String zspm = "";
                        // The match compares against localized labels, so getZsxmList must return
                        // text in the same language as these lookups.
                        if (ResManager.loadKDString("城市维护建设税", "TcvatYzFb5FetchDataPlugin_3", "taxc-tcvat", new Object[0]).equals(zsxm)) {
                            // The rate is looked up in the policy parameters for this branch and
                            // period only when the tax is enabled; otherwise it stays "0".
                            sl = "1".equals(cswhjssenable1) ? DynamicRowFetchService.getPolicyParams("CSWHJSS", startData, endData, String.valueOf(suborg)) : "0";
                            zspm = collectionMap.getOrDefault(taxMain.getString("orgplace"), collectionMap.get("cityarea"));
                        } else if (ResManager.loadKDString("教育费附加", "TcvatYzFb5FetchDataPlugin_4", "taxc-tcvat", new Object[0]).equals(zsxm)) {
                            sl = "1".equals(jyffjenable1) ? DynamicRowFetchService.getPolicyParams("JYFFJ", startData, endData, String.valueOf(suborg)) : "0";
                            zspm = ResManager.loadKDString("增值税教育费附加", "TcvatYzFb5FetchDataPlugin_5", "taxc-tcvat", new Object[0]);
                        } else if (ResManager.loadKDString("地方教育附加", "TcvatYzFb5FetchDataPlugin_6", "taxc-tcvat", new Object[0]).equals(zsxm)) {
                            sl = "1".equals(dfjyffjenable1) ? DynamicRowFetchService.getPolicyParams("DFJYFJ", startData, endData, String.valueOf(suborg)) : "0";
                            zspm = ResManager.loadKDString("增值税地方教育附加", "TcvatYzFb5FetchDataPlugin_7", "taxc-tcvat", new Object[0]);
                        }
                        result.put(DYNAMIC_TABLE + SPLIT + "zspm", zspm);
                        result.put(DYNAMIC_TABLE + SPLIT + "sl", sl);
                        maps.add(result);
                    }

                }
            }
        }
        // Rows appear in allocation-row order, then in tax-item order.
        return maps;
    }
}
