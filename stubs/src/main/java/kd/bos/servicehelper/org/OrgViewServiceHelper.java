// Stand-in for the platform's org view service: the organisations of an org view the current user may use for an entity.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgViewServiceHelper {

    /** Each organisation as {id, number, name}, in the view and permitted to the current user. */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityNum, String viewNumber) {
        List<Long> inView = OrgUnitServiceHelper.getAllOrgByViewNumber(viewNumber, false);
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, entityNum, null);
        if (!perm.hasAllOrgPerm()) {
            inView.retainAll(perm.getHasPermOrgs());
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", inView)})) {
            Map<String, String> map = new HashMap<>();
            map.put("id", org.getString("id"));
            map.put("number", org.getString("number"));
            map.put("name", org.getString("name"));
            result.add(map);
        }
        return result;
    }
}
