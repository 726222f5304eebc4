// Stand-in for the tax base module's permission helper: the orgs the user is assigned to (perm_userrole); a user
// without assignments is an administrator and may see every enabled org (bos_org).
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    public static TaxResult<List<Long>> getUserHasPermOrgs(long userId, String viewType) {
        List<Long> ids = QueryServiceHelper.query("perm_userrole", "org", new QFilter[]{new QFilter("user", "=", userId)})
                .stream().map(o -> o.getLong("org")).distinct().collect(Collectors.toList());
        if (ids.isEmpty()) {
            ids = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})
                    .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        TaxResult<List<Long>> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(ids);
        return result;
    }
}
