// Stand-in for the tax base module's access rule lookup base: own rules of the org (org = org id, ruletype private)
// and shared rules through sharing plans (plan entries: org, rule).
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;

public abstract class AbstractRuleAccessConfigService implements RuleAccessConfigService {

    protected static final String accessConfig_RuleType = "ruletype";
    protected static final String sharingPlan_Rule = "rule";
    protected static final String sharingPlan_Org = "org";

    protected String accessConfigEntityName;
    protected String accessConfigSelectFields = "id";
    protected String sharingplanEntityName;

    protected List<QFilter> buildEnableQfilter(String entityNumber) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("enable", "=", "1"));
        return list;
    }

    protected List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter(accessConfig_RuleType, "!=", "public"));
        for (QFilter enable : buildEnableQfilter(accessConfigEntityName)) {
            filter = filter.and(enable);
        }
        if (accessWhereFilter != null) {
            filter = filter.and(accessWhereFilter);
        }
        List<DynamicObject> list = new ArrayList<>();
        Collections.addAll(list, BusinessDataServiceHelper.load(accessConfigEntityName, accessConfigSelectFields,
                new QFilter[]{filter}));
        return list;
    }

    protected List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        QFilter filter = new QFilter("entryentity." + sharingPlan_Org, "=", orgId);
        if (sharingPlanWhereFilter != null) {
            filter = filter.and(sharingPlanWhereFilter);
        }
        return new ArrayList<>(QueryServiceHelper.query(sharingplanEntityName,
                "id, entryentity." + sharingPlan_Rule + " as " + sharingPlan_Rule, new QFilter[]{filter}));
    }

    @Override
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> all = new ArrayList<>(queryPrivateAccessConfig(orgId, accessWhereFilter));
        if (sharingplanEntityName != null && !sharingplanEntityName.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject plan : querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter)) {
                ids.add(plan.getLong(sharingPlan_Rule));
            }
            if (!ids.isEmpty()) {
                Collections.addAll(all, BusinessDataServiceHelper.load(accessConfigEntityName, accessConfigSelectFields,
                        new QFilter[]{new QFilter("id", "in", ids)}));
            }
        }
        return all;
    }
}
