/*
 * Builds and stores the summary VAT confirmation record (`tcvat_ybhz_policy_confirm`) for one head
 * org, period and draft purpose. `runEngine` reads the plan row named by the model's custom
 * `planid` and passes it to `initPolicyConfirm`. That method reads the plan's member orgs and
 * publishes their ids and level names into the model's custom map. It then builds a header, one
 * rule row per member org income rule, and one allocation row per member org, carrying values
 * forward from the most recent earlier record. Before the single save it deletes existing records
 * for all member orgs in the period. `deleteData` removes only the head org's records in the
 * period.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class YbhzPolicyEngine implements IEngine<TcvatEngineModel> {
    @Override
    public void deleteData(TcvatEngineModel model) {

        // 组织id
        QFilter q1 = new QFilter("orgid", QCP.equals, Long.parseLong(model.getOrgId()));
        // Only records with this exact aptitude value are removed, so records in the same period
        // that `initPolicyConfirm` stamped with another aptitude survive.
        QFilter q3 = new QFilter("taxplayeraptitude", QCP.equals, "zzsybnsr");
        // The two date filters together select records lying inside the model's range, not records
        // that merely overlap it.
        QFilter qFilter1 = new QFilter("startdate", QCP.large_equals, DateUtils.stringToDate(model.getStartDate()));
        QFilter qFilter2 = new QFilter("enddate", QCP.less_equals, DateUtils.stringToDate(model.getEndDate()));
        QFilter qFilter3 = new QFilter("draftpurpose", QCP.equals, model.getDraftMetaDataDTO().getDraftPurpose());
        DeleteServiceHelper.delete("tcvat_ybhz_policy_confirm", new QFilter[]{q1, qFilter1, qFilter2, q3, qFilter3});

    }

    /**
     * The custom `planid` must be present: `toString()` on a missing value throws
     * `NullPointerException` before anything is queried.
     */
    @Override
    public void runEngine(TcvatEngineModel model) {
        // 查询汇总方案的汇总纳税方式和汇总纳税类型
        DynamicObject declareTypeAndWay = QueryServiceHelper.queryOne("tctb_org_group_latest",
                "id, summaryorgtype, summaryway,prelevyrate,fixedratio, zfjgsefpfs, zjggdbl ",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(model.getCustom().get("planid").toString()))});
        // 增值税事前申报确认表
        initPolicyConfirm(model, DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()),
                model.getOrgId(), declareTypeAndWay);
    }

    /**
     * 初始化一般汇总增值税事前申报确认表
     *
     * @param model
     * @param startDate            开始日期
     * @param endDate              结束日期
     * @param orgid                组织id
     * @param declareTypeAndWay    汇总纳税基础信息
     */
    public void initPolicyConfirm(TcvatEngineModel model, Date startDate, Date endDate, String orgid,
                                                   DynamicObject declareTypeAndWay) {
        String draftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();

        // With no org change record for the range, the method returns early: nothing is deleted or
        // saved, and `orglist`/`declaremap` are not added to the model.
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgid, startDate, endDate);
        if (null == dynamicObject) {
            return;
        }
        // 这里的tctb_org_group 是指组织架构方案个体
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_org_group_latest",
                "orgrow.orgid as orgid,orgrow.levelname as levelname,orgrow.declaration as declaration,orgrow.issuesbb as issuesbb",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(declareTypeAndWay.getLong("id")))});
        Map<String, DynamicObject> orgDyoMap = collection.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v, (k1, k2) -> k1));//以子组织id为key的map
        // `distinct` keeps first-seen order, which fixes the order of allocation rows and their
        // `seq` values.
        List<Long> orgidList = collection.stream().map(c->c.getLong("orgid")).distinct().collect(Collectors.toList());//组织id集合
        // Downstream readers of the same model see the member list and the org-to-level map
        // through these custom entries.
        model.addCustom("orglist", orgidList);
        Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"),
                o -> o.getString("levelname"), (k1, k2) -> k1));
        model.addCustom("declaremap", declareMap);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgid));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tcvat_ybhz_policy_confirm");
        // 主表构建
        DynamicObject policy = new DynamicObject(entityType);
        int rowNo = 0;
        policy.set("startdate", startDate);
        policy.set("enddate", endDate);
        policy.set("orgid", orgid);
        policy.set("status", "1");
        policy.set("billstatus", "A");
        policy.set("declaretype", "2");
        policy.set("creator", RequestContext.get().getOrgId());
        policy.set("createtime", new Date());
        policy.set("hzqylx", declareTypeAndWay.getString("summaryorgtype"));
        policy.set("hzfs", declareTypeAndWay.getString("summaryway"));
        policy.set("prelevyrate", declareTypeAndWay.getString("prelevyrate"));
        policy.set("fixedratio", declareTypeAndWay.getString("fixedratio"));
        policy.set("assignplan", declareTypeAndWay.getString("zfjgsefpfs"));
        BigDecimal zjggdbl = declareTypeAndWay.getBigDecimal("zjggdbl");
        // The plan stores a percentage, converted to a fraction with 4 decimals and HALF_UP. For
        // example, 12.345 becomes 0.1235. A null value defaults to 0.2.
        policy.set("zjggdbl", zjggdbl == null ? new BigDecimal("0.2"):zjggdbl.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));

        // When no `zzs` category is found, registration type, aptitude, levy type and deadline
        // stay unset. The record then cannot match `deleteData`'s aptitude filter.
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid), "zzs");
        if (category != null) {
            DynamicObject taxMain = (DynamicObject) category.getParent();
            policy.set("registertype", taxMain.get("registertype"));
            policy.set("codeandname", taxMain.get("codeandname"));
            policy.set("taxplayeraptitude", "zzs" + category.getString("taxpayertype"));
            policy.set("levytype", category.getString("levytype"));
            policy.set("deadline", TaxDeclareHelper.getDeadLine(draftPurpose, orgid, startDate, endDate));
        }
        policy.set("draftpurpose", draftPurpose);

        // 查询当前所属期之前的确认表，取最新一份
        QFilter startFilter = new QFilter("startdate", QCP.less_than, startDate);
        QFilter q3 = new QFilter("taxplayeraptitude", QCP.equals, "zzsybnsr");
        QFilter q5 = new QFilter("draftpurpose", QCP.equals, draftPurpose);

        // Prior records belong to the head org, start strictly before this period, and share
        // purpose and aptitude. The descending start-date sort puts the latest first, so index 0
        // is the one carried forward.
        DynamicObject[] prePolicys = BusinessDataServiceHelper.load("tcvat_ybhz_policy_confirm",
                "deductionrate, " +
                        "entryentity.suborg, entryentity.ruleid, entryentity.belongsorg, " +
                        "hzentryentity.assignorg, hzentryentity.normalgoods, hzentryentity.jzjtgoods, " +
                        "hzentryentity.normaltax, hzentryentity.jzjttax",
                new QFilter[]{orgFilter, startFilter, q3, q5}, "startdate desc");
        //取上期的确认表，没有则新建空对象
        DynamicObject prePolicy = null;
        if (null != prePolicys && prePolicys.length > 0) {
            prePolicy = prePolicys[0];
        } else {
            // An empty new object keeps the later carry-forward lookups uniform. Its entry
            // collections are empty, so every row falls back to defaults.
            prePolicy = BusinessDataServiceHelper.newDynamicObject("tcvat_ybhz_policy_confirm");
        }
        // 取本期惯例的上期日期区间
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        // The previous period range is used only to derive the `bqsfsyjzzc` default below.
        Map<String, Date> map = PeriodService.preTaxPeriod(model.getOrgId(), skssqq);
        Date preStart = map.get("startDate");
        Date preEnd = map.get("endDate");
        QFilter preDateFilter = new QFilter("startdate", QCP.large_equals, preStart).and(new QFilter("enddate", QCP.less_equals, preEnd));
        //是否享受即征即退
        String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftPurpose,
                "tcvat_ybhz_policy_confirm", Long.parseLong(model.getOrgId()), model.getStartDate(), model.getEndDate(), preDateFilter);
        //带出上期的抵减率
        policy.set("bqsfsyjzzc",bqsfsyjzzc);
        // A missing prior deduction rate becomes an empty string rather than null.
        policy.set("deductionrate",null != prePolicy.getString("deductionrate") ? prePolicy.getString("deductionrate") : "");

        DynamicObjectCollection entryentity = policy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();
        DynamicObjectCollection hzentryentity = policy.getDynamicObjectCollection("hzentryentity");
        DynamicObjectCollection hzentryCollection = new DynamicObjectCollection();
        // 删除旧数据
        QFilter qFilter = new QFilter("orgid", QCP.in, orgidList);
        QFilter qFilter1 = new QFilter("startdate", QCP.large_equals, startDate);
        QFilter qFilter2 = new QFilter("enddate", QCP.less_equals, endDate);
        QFilter qFilter3 = new QFilter("draftpurpose", QCP.equals, draftPurpose);
        // This clears every member org's records in the range for this purpose, whatever their
        // aptitude, so a rerun does not leave duplicates. The prior record loaded above starts
        // before `startDate`, so this delete cannot remove it.
        DeleteServiceHelper.delete("tcvat_ybhz_policy_confirm", new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3});
        String rulePurpose = (String) model.getCustom().get("rulePurpose");//所属政策用途
        int i = 0;
        // Each member org contributes its income rule rows plus exactly one allocation row, even
        // when it has no rules.
        for (Long suborgid : orgidList) {
            // 取上期优惠项目及分摊占比转入
            Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.INCOME, "ybnsr", rulePurpose);
            List<DynamicObject> incomeRuleList = RuleUtils.sortIncomeRules(sharingAndOrgRules.get(RuleTypeEnum.INCOME));
            String declaretype = "1";
            // The head org's own rows get declare type "2" and every other member gets "1". The
            // same value goes to both its rule rows and its allocation row.
            if (suborgid.compareTo(Long.valueOf(orgid)) == 0) {
                //主体申报
                declaretype = "2";
            }
            // 收入规则明细
            if (incomeRuleList != null && incomeRuleList.size() != 0) {
                for (DynamicObject incomeRule : incomeRuleList) {
                    DynamicObject entryObject = entryentity.addNew();
                    // The prior rule row is matched on both member org id and rule id, and the
                    // first match is used. Only its `belongsorg` is carried forward.
                    Optional<DynamicObject> preBelongs = prePolicy.getDynamicObjectCollection("entryentity").parallelStream().filter(e -> e.getDynamicObject("suborg").getString("id").equals(String.valueOf(suborgid)) && e.getString("ruleid").equals(incomeRule.getString("id"))).findFirst();
                    String name = incomeRule.getString("name");
                    Long ruleId = incomeRule.getLong("id");
                    entryObject.set("org", orgid);
                    entryObject.set("suborg", suborgid);
                    entryObject.set("jzjt", incomeRule.get("jzjt"));
                    entryObject.set("taxation", incomeRule.get("taxation"));
                    entryObject.set("rate", incomeRule.get("taxrate"));
                    entryObject.set("ruledeclaretype", declaretype);
                    entryObject.set("servicedesc", name);
                    entryObject.set("ruleid", ruleId);
                    // 转入上期信息
                    DynamicObject suborgObject = BusinessDataServiceHelper.loadSingleFromCache(suborgid, "bos_org");
                    // Without a matching prior row, the member org itself, loaded from the
                    // `bos_org` cache, becomes the belonging org.
                    entryObject.set("belongsorg", preBelongs.isPresent() ? preBelongs.get().getDynamicObject("belongsorg") : suborgObject);
                    // `rowNo` runs across all member orgs from 0. For example, org A with 2 rules
                    // gets 0 and 1, and the next org with 1 rule gets 2.
                    entryObject.set("rowno", rowNo);
                    entryCollection.add(rowNo, entryObject);
                    rowNo++;
                }
            }
            // 处理分摊占比
            Optional<DynamicObject> preHzentry = prePolicy.getDynamicObjectCollection("hzentryentity").parallelStream().filter(e -> e.getDynamicObject("assignorg").getString("id").equals(String.valueOf(suborgid))).findFirst();
            DynamicObject hzentryObject = hzentryentity.addNew();
            // `seq` is 1-based while `i` starts at 0, so the first member org gets `seq` 1.
            hzentryObject.set("seq", i + 1);
            hzentryObject.set("assignorg", suborgid);
            // The map was built from the same query as `orgidList`, so each member id has an entry
            // here.
            DynamicObject dyo = orgDyoMap.get(suborgid.toString());
            hzentryObject.set("levelname", dyo.getString("levelname"));
            hzentryObject.set("hzdeclaretype", declaretype);
            hzentryObject.set("hzorg", orgid);
            hzentryObject.set("assignrowno", orgid);
            hzentryObject.set("issuesbb", dyo.get("issuesbb"));
            hzentryObject.set("normalgoods", preHzentry.isPresent() ? preHzentry.get().getString("normalgoods") : "0");
            hzentryObject.set("jzjtgoods", preHzentry.isPresent() ? preHzentry.get().getString("jzjtgoods") : "0");
            hzentryObject.set("normaltax", preHzentry.isPresent() ? preHzentry.get().getString("normaltax") : "0");
            hzentryObject.set("jzjttax", preHzentry.isPresent() ? preHzentry.get().getString("jzjttax") : "0");
            hzentryCollection.add(i, hzentryObject);
            i++;
        }
        // 保存确认表
        OperationServiceHelper.executeOperate("save", "tcvat_ybhz_policy_confirm", new DynamicObject[]{policy}, OperateOption.create());

    }
}
