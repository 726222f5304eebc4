// Stand-in for the tax base module's tax/accounting organisation relations (tctb_org_relation: taxorg, accountorg,
// entity = business entity the relation serves (blank: all), startdate, enddate).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    private static final String RELATION = "tctb_org_relation";

    private static DynamicObjectCollection relations(String field, List<Long> orgIds, Date start, Date end) {
        QFilter filter = new QFilter(field, "in", orgIds);
        if (end != null) {
            filter = filter.and(new QFilter("startdate", "is null", null).or(new QFilter("startdate", "<=", end)));
        }
        if (start != null) {
            filter = filter.and(new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", start)));
        }
        return QueryServiceHelper.query(RELATION, "taxorg.id as taxorg, accountorg.id as accountorg, entity",
                new QFilter[]{filter});
    }

    // Tax organisations the accounting organisation belongs to at the date.
    public static List<Long> getTaxOrgByAccountingOrg(Long accountingOrgId, Date date) {
        return getTaxOrgByAccountingOrgs(Collections.singletonList(accountingOrgId), date);
    }

    public static List<Long> getTaxOrgByAccountingOrgs(List<Long> accountingOrgIds, Date date) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : relations("accountorg", accountingOrgIds, date, date)) {
            if (!result.contains(row.getLong("taxorg"))) {
                result.add(row.getLong("taxorg"));
            }
        }
        return result;
    }

    // Business entity -> organisations whose records count for the tax organisations over the period
    // (the tax organisations themselves and their related accounting organisations).
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date start, Date end) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : relations("taxorg", taxOrgIds, start, end)) {
            String entity = row.getString("entity");
            if (entity == null || entity.isEmpty()) {
                continue;
            }
            List<Long> orgs = map.computeIfAbsent(entity, k -> new ArrayList<>(taxOrgIds));
            if (!orgs.contains(row.getLong("accountorg"))) {
                orgs.add(row.getLong("accountorg"));
            }
        }
        return map;
    }
}
