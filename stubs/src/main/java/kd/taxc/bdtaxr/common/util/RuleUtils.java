// Stand-in for the tax base module's VAT rule reader: an organisation's own rules of each rule type (the type's rule
// entity: org, enable, taxpayertype, rulepurpose ",nssb,...") plus the rules shared to it by enabled sharing plans
// (tcvat_sbx_shareplan / tcvat_tz_shareplan: ruleentity.rule, orgentity.org, enable); rule orderings.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

public class RuleUtils {

    private static final String[] SHARE_PLANS = {"tcvat_sbx_shareplan", "tcvat_tz_shareplan"};

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type, String taxpayerType, String purpose) {
        return collect(Collections.singletonList(orgId), null, type, false, taxpayerType, purpose, true);
    }

    // The rules other than the excluded ones (e.g. a rule being saved, to find clashes).
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, List<Long> excludeIds, RuleTypeEnum type,
                                                                              String taxpayerType, String purpose) {
        return collect(Collections.singletonList(orgId), excludeIds, type, false, taxpayerType, purpose, true);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgIds, List<Long> excludeIds, RuleTypeEnum type,
                                                                              boolean withDisabled, String taxpayerType, String purpose) {
        return collect(orgIds, excludeIds, type, withDisabled, taxpayerType, purpose, true);
    }

    // Own rules only (input/output invoice marking projects).
    public static Map<RuleTypeEnum, List<DynamicObject>> getJxdkOrgRules(RuleTypeEnum type, Long orgId, Boolean withDisabled) {
        return collect(Collections.singletonList(orgId), null, type, withDisabled, null, null, false);
    }

    private static Map<RuleTypeEnum, List<DynamicObject>> collect(List<Long> orgIds, List<Long> excludeIds, RuleTypeEnum type,
                                                                  boolean withDisabled, String taxpayerType, String purpose, boolean shared) {
        Map<RuleTypeEnum, List<DynamicObject>> map = new EnumMap<>(RuleTypeEnum.class);
        for (RuleTypeEnum one : RuleTypeEnum.values()) {
            if (one.getEntry() == null || (type != RuleTypeEnum.ALL && type != one)) {
                continue;
            }
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(one.getEntry(), "id", new QFilter[]{new QFilter("org", "in", orgIds)})) {
                ids.add(row.get("id"));
            }
            if (shared) {
                ids.addAll(sharedRuleIds(orgIds));
            }
            if (excludeIds != null) {
                ids.removeIf(id -> excludeIds.contains(Long.valueOf(String.valueOf(id))));
            }
            List<DynamicObject> rules = new ArrayList<>();
            if (!ids.isEmpty()) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "in", new ArrayList<>(ids)));
                if (!withDisabled) {
                    filters.add(new QFilter("enable", "=", "1"));
                }
                if (taxpayerType != null && !taxpayerType.isEmpty()) {
                    filters.add(new QFilter("taxpayertype", "=", taxpayerType));
                }
                if (purpose != null && !purpose.isEmpty()) {
                    filters.add(new QFilter("rulepurpose", "like", "%" + purpose + "%"));
                }
                for (DynamicObject row : QueryServiceHelper.query(one.getEntry(), "id", filters.toArray(new QFilter[0]), "number")) {
                    rules.add(BusinessDataServiceHelper.loadSingle(row.get("id"), one.getEntry()));
                }
            }
            map.put(one, rules);
        }
        return map;
    }

    private static Set<Object> sharedRuleIds(List<Long> orgIds) {
        Set<Object> ids = new LinkedHashSet<>();
        for (String plan : SHARE_PLANS) {
            for (DynamicObject row : QueryServiceHelper.query(plan, "ruleentity.rule.id as ruleid", new QFilter[]{
                    new QFilter("orgentity.org", "in", orgIds), new QFilter("enable", "=", "1")})) {
                if (row.get("ruleid") != null && row.getLong("ruleid") != 0L) {
                    ids.add(row.get("ruleid"));
                }
            }
        }
        return ids;
    }

    // Rules in the order of their numbers.
    private static List<DynamicObject> byNumber(List<DynamicObject> rules) {
        if (rules == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> sorted = new ArrayList<>(rules);
        sorted.sort(Comparator.comparing(r -> r.getString("number") == null ? "" : r.getString("number")));
        return sorted;
    }

    public static List<DynamicObject> sortIncomeRules(List<DynamicObject> rules) {
        return byNumber(rules);
    }

    public static List<DynamicObject> sortDiffRules(List<DynamicObject> rules) {
        return byNumber(rules);
    }

    public static List<DynamicObject> sortRolloutRules(List<DynamicObject> rules) {
        return byNumber(rules);
    }

    public static List<DynamicObject> sortPerpreRules(List<DynamicObject> rules) {
        return byNumber(rules);
    }
}
