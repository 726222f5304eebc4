// Stand-in for the platform's permission service: reads role assignments (perm_userrole: user, role, org) and role permissions (perm_roleperm: role, entitytype, permitem, app) from the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    private static final String USER_ROLE = "perm_userrole";
    private static final String ROLE_PERM = "perm_roleperm";

    /**
     * The organisations where one of the user's roles grants the permission item on the entity. A user without any
     * role assignment is an administrator: all organisations (bos_org).
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        DynamicObjectCollection assignments = QueryServiceHelper.query(USER_ROLE, "role,org",
                new QFilter[]{new QFilter("user", "=", userId)});
        if (assignments.isEmpty()) {
            List<Long> all = new ArrayList<>();
            QueryServiceHelper.query("bos_org", "id", new QFilter[0]).forEach(o -> all.add(o.getLong("id")));
            return new HasPermOrgResult(true, all);
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject assignment : assignments) {
            if (roleGrants(assignment.getLong("role"), entityNum, permItemId)) {
                orgs.add(assignment.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /**
     * For each mapping {old entity, old permission item, new entity, new permission item, new app id}: every role
     * holding the old item is given the new one too.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mappings, StringBuilder processInfo) {
        List<DynamicObject> added = new ArrayList<>();
        for (Object[] mapping : mappings) {
            DynamicObjectCollection holders = QueryServiceHelper.query(ROLE_PERM, "role,app", new QFilter[]{
                    new QFilter("entitytype", "=", mapping[0]), new QFilter("permitem", "=", mapping[1])});
            int count = 0;
            for (DynamicObject holder : holders) {
                long role = holder.getLong("role");
                if (roleGrants(role, (String) mapping[2], (String) mapping[3])) {
                    continue;
                }
                DynamicObject perm = BusinessDataServiceHelper.newDynamicObject(ROLE_PERM);
                perm.set("role", role);
                perm.set("entitytype", mapping[2]);
                perm.set("permitem", mapping[3]);
                perm.set("app", mapping[4] != null ? mapping[4] : holder.get("app"));
                added.add(perm);
                count++;
            }
            processInfo.append(String.format("%s/%s -> %s/%s: %d%n", mapping[0], mapping[1], mapping[2], mapping[3], count));
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        return new PermResult(true, processInfo.toString());
    }

    private static boolean roleGrants(long roleId, String entityNum, String permItemId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("role", "=", roleId));
        if (entityNum != null) {
            filters.add(new QFilter("entitytype", "=", entityNum));
        }
        if (permItemId != null) {
            filters.add(new QFilter("permitem", "=", permItemId));
        }
        return QueryServiceHelper.exists(ROLE_PERM, filters.toArray(new QFilter[0]));
    }
}
