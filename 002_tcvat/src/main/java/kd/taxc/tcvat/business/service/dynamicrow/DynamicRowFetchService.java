/*
 * Static lookups for the tax dynamic rows; the private constructor keeps the class from being
 * created. It supplies the three surcharge item names and each org's first surcharge category
 * entry. It also reads the allocation rows that a summary-declaring org holds for one parent org's
 * sub-orgs in a given period, and maps orgs to their social credit code and taxpayer fields. A
 * policy parameter lookup falls back to "0".
 */
package kd.taxc.tcvat.business.service.dynamicrow;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DynamicRowFetchService {
    private static final String YZ_ZLB_EJJGSEFT = "tcvat_zlb_yz_ejjgseft";

    private DynamicRowFetchService() {
    }

    /**
     * Returns three localized item names in a fixed order, so callers can rely on positions.
     */
    public static List<String> getZsxmList() {
        return Arrays.asList(ResManager.loadKDString("城市维护建设税", "DynamicRowFetchService_0", "taxc-tcvat", new Object[0]),
                ResManager.loadKDString("教育费附加", "DynamicRowFetchService_1", "taxc-tcvat", new Object[0]), ResManager.loadKDString("地方教育附加", "DynamicRowFetchService_2", "taxc-tcvat", new Object[0]));
    }


    /**
     * Maps each tax org id to the first category entry of its surcharge tax main record. Records
     * with no entries are skipped. If two records share a tax org, the first one is kept.
     */
    public static Map<Long, DynamicObject> queryFjsfEnableMap(List<Long> suborgList) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainFjsfByOrgId(suborgList);
        return result.getData().stream().filter(d ->
                EmptyCheckUtils.isNotEmpty(d.getDynamicObjectCollection("categoryentryentity"))).collect(Collectors.toMap(d ->
                d.getLong("taxorg.id"), d ->
                d.getDynamicObjectCollection("categoryentryentity").get(0), (m, n) -> m));
    }

    /**
     * The dates are parsed from strings, and the org's declare plan for that period must exist.
     * Without one, an empty collection is returned and no query is made.
     */
    public static DynamicObjectCollection queryZlbJgfpb(String orgId, String startData, String endData) {
        long org = Long.parseLong(orgId);

        Date start = DateUtils.stringToDate(startData);
        Date end = DateUtils.stringToDate(endData);

        //获取组织申报方案，如无返回空

        DynamicObject orgDeclarePlan = OrgUtils.getOrgDeclarePlan(org, start, end);

        if (null == orgDeclarePlan)
            return new DynamicObjectCollection();


        //获取汇总申报组织的ID
        Long hzOrgId = orgDeclarePlan.getDynamicObjectCollection("orgrow").stream()
                .filter((o) -> "2".equals(o.getString("declaration")))//申报方式
                .map((o) -> o.getLong("orgid.id"))//组织id
                .findFirst().orElse(0L);

        // The rows are owned by the first plan member with declaration "2", or by 0 if there is
        // none. They are limited to children of the given org, excluding the row where the sub-org
        // is the org itself.
        QFilter orgIdFilter = new QFilter("org", "=", hzOrgId)//组织id
                .and(new QFilter("parentid", "=", org)) // 父级id，来自申报组织
                .and(new QFilter("suborg", "!=", org)); // 下级id, 去除父子一致的

        // The start and end dates must match exactly, not fall within a range. The results are
        // sorted by parentid, then levelname.
        QFilter startFilter = new QFilter("startdate", "=", start);
        QFilter endFilter = new QFilter("enddate", "=", end);

        return QueryServiceHelper.query(DynamicRowFetchService.YZ_ZLB_EJJGSEFT, "id,org,parentid,levelname,xssr,fpbl,fpse,jzjtfpbl,jzjtfpse,jzjtxssr," +
                "ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,masterid,suborg,startdate,enddate", new QFilter[]{orgIdFilter, startFilter, endFilter}, "parentid,levelname");
    }


    /**
     * Maps each org to its bastax_taxorg row. Each org must appear in at most one row, because
     * Collectors.toMap with no merge function throws IllegalStateException on a duplicate key.
     */
    public static Map<Long, DynamicObject> queryOrgUnifiedsocialcodeAndTaxpayer(List<Long> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bastax_taxorg", "org, unifiedsocialcode, taxpayer", new QFilter[]{orgFilter});
        Map<Long, DynamicObject> dyos = dynamicObject.stream().collect(
                Collectors.toMap(
                    o -> o.getLong("org"),
                    o -> o
                )
        );
        return dyos;
    }


    /**
     * Asks AssistService for the named parameter for the org and period. It returns the first
     * value found, or the string "0" when there is none.
     */
    public static String getPolicyParams(String param, String startdate, String enddate,String orgId) {
        List<String> paramList = AssistService.queryAssistParams(param, orgId, startdate, enddate);
        if (paramList.size() > 0)
            return paramList.get(0);
        else
            return "0";
    }
}
