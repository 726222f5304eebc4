// Stand-in for the platform's organisation unit service: reads organisations (bos_org) and their place in each org view (bos_org_structure: org, view, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private static final String STRUCTURE = "bos_org_structure";

    /**
     * The organisations of an org view (by view number); when the store holds no structure for that view, every
     * organisation. Disabled organisations (enable != "1") only when asked for.
     */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        Set<Long> ids = new LinkedHashSet<>();
        QueryServiceHelper.query(STRUCTURE, "org", new QFilter[]{new QFilter("view.number", "=", viewNumber)})
                .forEach(s -> ids.add(s.getLong("org")));
        List<QFilter> filters = new ArrayList<>();
        // With no structure for the view, this stub answers every organisation; the platform's
        // service answers only that view's organisations.
        if (!ids.isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
        }
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]))) {
            result.add(org.getLong("id"));
        }
        return result;
    }

    /** The organisations below the given ones in an org view, at any depth. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> level = new LinkedHashSet<>(orgIds);
        while (!level.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject s : QueryServiceHelper.query(STRUCTURE, "org", new QFilter[]{
                    new QFilter("view", "=", viewId), new QFilter("parent", "in", level)})) {
                long org = s.getLong("org");
                if (!orgIds.contains(org) && result.add(org)) {
                    next.add(org);
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }
}
