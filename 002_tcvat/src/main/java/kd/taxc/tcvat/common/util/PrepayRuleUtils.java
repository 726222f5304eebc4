/*
 * Collects prepayment rule records for a set of projects from two sources. One source is rules
 * reached through share plans whose organization entries reference the projects; the other is
 * rules marked private that reference the projects directly. Each source first queries only ids,
 * then loads the full tcvat_rule_prepay records, and drops disabled ones unless the caller asks to
 * keep them. getSharingAndProjectRules joins both lists.
 */
package kd.taxc.tcvat.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class PrepayRuleUtils {

    /**
     * 获取共享规则和项目独有规则
     *
     * @param projectIds             项目id
     * @param excludingPlanId        需要排除的方案id
     * @param includingDisable       是否包含禁用的规则
     */
    public static List<DynamicObject> getSharingAndProjectRules(List<Long> projectIds, Long excludingPlanId, boolean includingDisable) {
        List<DynamicObject> rules = new ArrayList<>();
        List<DynamicObject> sharingRules = getSharingRules(projectIds, excludingPlanId, includingDisable);
        List<DynamicObject> privateRules = getPrivateRules(projectIds, includingDisable);

        // Shared rules come first in the result and private ones after; the two lists are simply
        // appended.
        rules.addAll(sharingRules);
        rules.addAll(privateRules);
        return rules;
    }

    /**
     * 获取方案使用的共享规则
     *
     * @param projectIds             项目id
     * @param excludingPlanId        需要排除的方案id
     * @param includingDisable       是否包含禁用的规则
     */
    public static List<DynamicObject> getSharingRules(List<Long> projectIds, Long excludingPlanId, boolean includingDisable) {
        //1.查询哪些方案使用了当前项目步骤并且是共享的方案
        //2.再到共享中找到规则
        List<QFilter> planQfilters = new ArrayList<>();
        QFilter sharingProject = new QFilter("orgentity.prepayproject", "in", projectIds);
        planQfilters.add(sharingProject);
        // Both null and 0 mean no plan is excluded; any other id removes that share plan from the
        // search.
        if (excludingPlanId != null && excludingPlanId != 0) {
            QFilter planIdFilter = new QFilter("id", "!=", excludingPlanId);
            planQfilters.add(planIdFilter);
        }
        List<DynamicObject> rules = new ArrayList<>();
        // Selecting the rule column of the rule entry returns one row per rule entry of each
        // matching plan, so only rule ids are read at this step.
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcvat_prepay_shareplan", "ruleentity.rule as ruleid", planQfilters.toArray(new QFilter[0]));
        if (sharingRules.size() > 0) {
            List<Long> rulePublicIdList = sharingRules.stream().map(r -> r.getLong("ruleid")).collect(Collectors.toList());
            // The ids are then loaded as full rule records so callers receive every field,
            // including the enable flag used just below.
            DynamicObject[] rulearray = BusinessDataServiceHelper.load(rulePublicIdList.toArray(), MetadataServiceHelper.getDataEntityType("tcvat_rule_prepay"));
            CollectionUtils.addAll(rules, rulearray);

            // Disabled rules are removed only after loading, as the query above does not filter on
            // enable.
            if (!includingDisable) {
                rules.removeIf(rule -> !rule.getBoolean("enable"));
            }
        }
        return rules;
    }

    /**
     * 获取项目私有规则
     *
     * @param projectIds             项目id
     * @param includingDisable       是否包含禁用的规则
     */
    public static List<DynamicObject> getPrivateRules(List<Long> projectIds, boolean includingDisable) {
        List<QFilter> filterList = new ArrayList<>();
        List<DynamicObject> rules = new ArrayList<>();
        filterList.add(new QFilter("prepayproject", "in", projectIds));
        // Only rules of type private are taken here; shared rules are reached solely through share
        // plans.
        filterList.add(new QFilter("ruletype", "=", "private"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_rule_prepay", "id", filterList.toArray(new QFilter[0]));
        // With no matching rows the load is skipped and an empty list is returned.
        if (dynamicObjects.size() > 0) {
            List<Long> rulePublicIdList = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            DynamicObject[] rulearray = BusinessDataServiceHelper.load(rulePublicIdList.toArray(), MetadataServiceHelper.getDataEntityType("tcvat_rule_prepay"));
            CollectionUtils.addAll(rules, rulearray);
            if (!includingDisable) {
                rules.removeIf(rule -> !rule.getBoolean("enable"));
            }
        }
        return rules;
    }
}
