/*
 * Builds the branch rows of the head/branch allocation table for the current org and period. query
 * finds the org's declare plan, reads the parent org and the direct children from it, and keeps
 * the branches that the parent's policy confirmation lists at level "3". Each kept branch becomes
 * one row holding its taxpayer data, its 3%/5% tax total and its normal-tax sales from the
 * parent's apportion records. An empty list is returned when there is no plan, no policy
 * confirmation or no matching branch.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.taxc.tcvat.business.service.zlb.ZlbService;

/**
 * 取数插件 总分机构分配表
 *
 */
public class TcvatYbYzFzTaxShareCalculateFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> resultMapList = new ArrayList<>(10);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        long orgId = Long.parseLong((String) extendParams.get("orgid"));
        String startdate = (String) extendParams.get("startdate"); //取数开始时间
        String enddate = (String) extendParams.get("enddate");  //取数结束时间
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        // Requires an exact match on both period bounds; this filter is reused by all three
        // queries below.
        QFilter dateFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        //当前组织的申报方案
        DynamicObject orgDeclarePlan = OrgUtils.getOrgDeclarePlan(orgId, skssqq, skssqz);
        if (null == orgDeclarePlan) {
            return resultMapList;
        }
        String currentOrg = (String) extendParams.get("orgid");
        List<DynamicObject> planOrgList = orgDeclarePlan.getDynamicObjectCollection("orgrow")
                .stream()
                .filter(c -> c.getDynamicObject("orgid").getString("id").equals(currentOrg))
                .collect(Collectors.toList());
        //取当前组织的上级机构，并收集当前组织及其直接下属机构
        DynamicObjectCollection orgrow = orgDeclarePlan.getDynamicObjectCollection("orgrow");
        // Stays 0 when the current org's row has no parent, and the later queries then filter on
        // org 0.
        Long parentId = 0L;
        List<Long> orglist = new ArrayList<Long>(orgrow.size());
        // Rows without a parent are skipped. orglist collects the current org plus every row whose
        // parent is the current org.
        for (DynamicObject obj : orgrow) {
            if (null == obj.getDynamicObject("parentid")) {
                continue;
            }
            String orgid = obj.getDynamicObject("orgid").getString("id");
            if (orgid.equals(currentOrg)) {
                parentId = obj.getDynamicObject("parentid").getLong("id");
                orglist.add(Long.valueOf(orgid));
            } else if (obj.getDynamicObject("parentid").getString("id").equals(currentOrg)) {
                orglist.add(Long.valueOf(orgid));
            }
        }

        //查找上级机构政策确认中层级为3的分支机构id
        DynamicObject[] policyConfirm = BusinessDataServiceHelper.load("tcvat_ybhz_policy_confirm", "hzentryentity.assignorg , hzentryentity.levelname", new QFilter[]{
                new QFilter("orgid", QCP.equals, parentId), dateFilter, new QFilter("draftpurpose", QCP.equals, "nssb")
        }, "hzentryentity.levelname");
        if (policyConfirm.length == 0) {
            return resultMapList;
        }
        // Only the first confirmation found is used.
        DynamicObjectCollection hzentryentity = policyConfirm[0].getDynamicObjectCollection("hzentryentity");
        List<Long> suborgList = hzentryentity.stream().filter(h -> "3".equals(h.getString("levelname"))).map(h -> h.getDynamicObject("assignorg").getLong("id")).collect(Collectors.toList());
        // Keeps the level-3 branches that are the current org or one of its direct children.
        suborgList.retainAll(orglist);
        if (suborgList.size() == 0) {
            return resultMapList;
        }
        //上级机构汇总表第31行的一般项目与即征即退项目金额
        BigDecimal ybxm = ZlbService.queryHzZlbAmount(parentId.toString(), startdate, enddate, "draft_zzsybnsr_ybhz",
                "31", "ybxm");
        BigDecimal jzjtxm = ZlbService.queryHzZlbAmount(parentId.toString(), startdate, enddate, "draft_zzsybnsr_ybhz",
                "31", "jzjtxm");
        BigDecimal ybts = ybxm.add(jzjtxm);
        //分支机构id -> 简易计税应纳税额
        Map<Long, BigDecimal> jyjsffynseMap = new HashMap<>();
        if (ybts.compareTo(BigDecimal.ZERO) > 0) {
            //查找税率为3%、5%的总机构应纳税额
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_hz_account_summary", "suborg,totaltaxamount", new QFilter[]{new QFilter("suborg", QCP.in, suborgList),
                    dateFilter,
                    new QFilter("taxpayertype", QCP.equals, "zzsybnsr_yz_zjg"),
                    new QFilter("taxrate", QCP.in, Arrays.asList("3%", "5%"))
            });
            //根据分支机构id分组
            Map<Long, List<DynamicObject>> suborgMap = query.stream().collect(Collectors.groupingBy(row -> row.getLong("suborg")));
            //按分支机构汇总应纳税额
            suborgMap.forEach((suborgId, rows) -> {
                // Sums each branch's tax across its 3% and 5% rows, e.g. 30 + 20 = 50.
                BigDecimal totaltaxamount = rows.stream()
                        .map(row -> row.getBigDecimal("totaltaxamount"))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                jyjsffynseMap.put(suborgId, totaltaxamount);
            });
        }
        // 查询上级机构的分摊数据
        DynamicObjectCollection apportionCollection = QueryServiceHelper.query("tcvat_zlb_yz_apportion",
                "suborg,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount", new QFilter[]{new QFilter("org", QCP.equals, parentId),
                        dateFilter});
        // Keyed by the string form of suborg; when a branch has several rows, the first one is
        // kept.
        Map<String, DynamicObject> suborgDataMap = apportionCollection.stream()
                .collect(Collectors.toMap(
                        row -> row.getString("suborg"),
                        row -> row,
                        (first, second) -> first
                ));
        for (Long suborg : suborgList) {
            // The Long branch id is turned into a string to match the map keys.
            DynamicObject apportion = suborgDataMap.get(String.valueOf(suborg));
            Map<String, Object> rowMap = new HashMap<>(6);
            // 取分支机构的纳税人名称、统一社会信用代码和主管税务机关
            DynamicObject taxmain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(suborg).getData();
            // Blank defaults make sure the row has these keys even when no tax main data is found.
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#corporatename", "");
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#unifiedsocialcode", "");
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#taxoffice", "");
            if (null != taxmain) {
                rowMap.put("tcvat_ybhz_yz_zfjgfpb#corporatename", taxmain.getDynamicObject("taxorg").getString("taxpayer"));
                rowMap.put("tcvat_ybhz_yz_zfjgfpb#unifiedsocialcode", taxmain.getDynamicObject("taxorg").getString("unifiedsocialcode"));
                rowMap.put("tcvat_ybhz_yz_zfjgfpb#taxoffice", taxmain.getDynamicObject("taxoffice").getString("id"));
            }
            // Branches without 3%/5% rows get zero here.
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#jyjsynse", jyjsffynseMap.getOrDefault(suborg, BigDecimal.ZERO));
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#normaltaxsale", null == apportion ? BigDecimal.ZERO : apportion.getBigDecimal("normaltaxsale"));
            resultMapList.add(rowMap);
        }
        return resultMapList;
    }
}
