// Stand-in for the tax base app's (tctb) organisation check service: answers from the tax main cards (tctb_tax_main) in the store.
package kd.bos.service.app;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TctbOrgCheckService {

    /** code "true" means the check failed, with the reason in failInfo. */
    public Map<String, String> orgEnable(Object orgId, Object checkOrg) {
        boolean enabled = enabledMains(orgId).length > 0;
        return answer(!enabled, ResManager.loadKDString("当前组织尚未启用税务组织，请前往税务云基础资料进行维护。",
                "TctbOrgCheckService_0", "taxc-tctb"));
    }

    public Map<String, String> isTaxPayerAuth(Object orgId, String entityName, Object checkOrg) {
        boolean taxpayer = false;
        for (DynamicObject main : enabledMains(orgId)) {
            taxpayer |= "1".equals(main.getString("istaxpayer"));
        }
        return answer(!taxpayer, ResManager.loadKDString("当前组织不是纳税主体，无法执行当前操作。",
                "TctbOrgCheckService_1", "taxc-tctb"));
    }

    private static DynamicObject[] enabledMains(Object orgId) {
        return BusinessDataServiceHelper.load("tctb_tax_main", "id,orgid,enable,istaxpayer",
                new QFilter[]{new QFilter("orgid", "=", Long.valueOf(String.valueOf(orgId))), new QFilter("enable", "=", "1")});
    }

    private static Map<String, String> answer(boolean failed, String failInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("code", String.valueOf(failed));
        map.put("failInfo", failed ? failInfo : "");
        return map;
    }
}
