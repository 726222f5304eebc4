/*
 * Builds the branch-office rows of the summary VAT allocation table for one organization and
 * period. query reads the org id and the start and end dates from the extend params. It loads the
 * matching allocation rows through queryZlbJgfpb, then fetches the taxpayer ID and name for all
 * their sub-organizations in a single lookup via queryOrgUnifiedsocialcodeAndTaxpayer. Each
 * allocation row with a matching tax-org record becomes one map. Its keys are the dynamic table
 * name, "#" and the field name, and it carries the row's sales, ratio and tax values unchanged.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @description: 汇总企业增值税分配表分支机构取数
 */
public class TcvatHzqyzzsfpbFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private static final String YBHZ_ZLB_JGFPB = "tcvat_ybhz_zlb_jgfpb";
    /**
     * Prefix of every output key; together with SPLIT it forms keys such as
     * "tcvat_ybqyhzsb_fzjg#nsrsbh".
     */
    private static final String DYNAMIC_TABLE = "tcvat_ybqyhzsb_fzjg";
    private static final String SPLIT = "#";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);

        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        String orgId = (String)extendParams.get("orgId");
        String startData = (String) extendParams.get("startdate");
        String endData = (String) extendParams.get("enddate");

        DynamicObjectCollection jgfpbList = queryZlbJgfpb(orgId, startData, endData);
        // An empty result skips the tax-org lookup, so the "in" filter never gets an empty list,
        // and an empty list is returned.
        if (!jgfpbList.isEmpty()) {
            List<Long> suborgList = jgfpbList.stream().map(item -> item.getLong("suborg")).collect(Collectors.toList());
            // One query covers every sub-organization instead of one lookup per allocation row.
            Map<Long, DynamicObject> nsrDataMap = queryOrgUnifiedsocialcodeAndTaxpayer(suborgList);
            for (DynamicObject row : jgfpbList) {
                long suborg = row.getLong("suborg");
                DynamicObject nsrData = nsrDataMap.get(suborg);
                // Rows whose sub-organization has no tax-org record are dropped, so the output can
                // have fewer rows than the allocation query returned.
                if (nsrData == null) continue;
                // Amounts are copied from the allocation row as stored; nothing is rounded or
                // recalculated here.
                Map<String, Object> result = new HashMap<>();
                // 纳税人识别号
                result.put(DYNAMIC_TABLE + SPLIT + "nsrsbh", nsrData.getString("unifiedsocialcode"));
                // 纳税人名称
                result.put(DYNAMIC_TABLE + SPLIT + "nsrmc", nsrData.getString("taxpayer"));
                // 销售收入
                result.put(DYNAMIC_TABLE + SPLIT + "xssr", row.getBigDecimal("xssr"));
                // 分配比例
                result.put(DYNAMIC_TABLE + SPLIT + "fpbl", row.getBigDecimal("fpbl"));
                // 分配税额
                result.put(DYNAMIC_TABLE + SPLIT + "fpse", row.getBigDecimal("fpse"));
                // 即征即退销售收入
                result.put(DYNAMIC_TABLE + SPLIT + "jzjtxssr", row.getBigDecimal("jzjtxssr"));
                // 即征即退分配比例
                result.put(DYNAMIC_TABLE + SPLIT + "jzjtfpbl", row.getBigDecimal("jzjtfpbl"));
                // 即征即退分配税额
                result.put(DYNAMIC_TABLE + SPLIT + "jzjtfpse", row.getBigDecimal("jzjtfpse"));
                // 应税服务销售收入
                result.put(DYNAMIC_TABLE + SPLIT + "ysfwxssr", row.getBigDecimal("ysfwxssr"));
                // 应税服务分配比例
                result.put(DYNAMIC_TABLE + SPLIT + "ysfwfpbl", row.getBigDecimal("ysfwfpbl"));
                // 应税服务分配税额
                result.put(DYNAMIC_TABLE + SPLIT + "ysfwfpse", row.getBigDecimal("ysfwfpse"));
                // 应税服务即征即退销售收入
                result.put(DYNAMIC_TABLE + SPLIT + "ysfwjzjtxssr", row.getBigDecimal("ysfwjzjtxssr"));
                // 应税服务即征即退分配比例
                result.put(DYNAMIC_TABLE + SPLIT + "ysfwjzjtfpbl", row.getBigDecimal("ysfwjzjtfpbl"));
                // 应税服务即征即退分配税额
                result.put(DYNAMIC_TABLE + SPLIT + "ysfwjzjtfpse", row.getBigDecimal("ysfwjzjtfpse"));
                maps.add(result);
            }
        }
        return maps;
    }

    private DynamicObjectCollection queryZlbJgfpb(String orgId, String startData, String endData) {
        // orgId must be a numeric string, because null or other text makes Long.parseLong throw
        // NumberFormatException. Start and end dates are matched by equality, so only rows stored
        // for exactly this period are found.
        QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startData));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endData));
        QFilter declarationFilter = new QFilter("declaration", "=", "3");
        // Only rows with declaration "3" are returned, and ordering by seqx fixes the order of the
        // output rows.
        return QueryServiceHelper.query(YBHZ_ZLB_JGFPB, "id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx", new QFilter[]{orgIdFilter,startFilter, endFilter,declarationFilter},
                "seqx");
    }

    private Map<Long, DynamicObject> queryOrgUnifiedsocialcodeAndTaxpayer(List<Long> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bastax_taxorg", "org, unifiedsocialcode, taxpayer", new QFilter[]{orgFilter});
        // Keyed by org id; Collectors.toMap throws IllegalStateException if two tax-org records
        // share the same org.
        return dynamicObject.stream().collect(Collectors.toMap(o ->o.getLong("org"), o-> o));
    }
}
