// Stand-in for the tax base module's permission helper: the enabled orgs (bos_org) the user may see for a view type;
// no per-user restrictions are kept here, so every enabled org of that view is permitted.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    public static TaxResult<List<Long>> getUserHasPermOrgs(long userId, String viewType) {
        List<Long> ids = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        TaxResult<List<Long>> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(ids);
        return result;
    }
}
