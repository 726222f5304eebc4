// Stand-in for the tax base module's org relation helper: tax org <-> accounting org links (tctb_org_relation:
// taxorg, accountorg, isdefault) read from the store.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {

    public static final String ENTITY = "tctb_org_relation";

    private static DynamicObjectCollection query(String field, Long orgId) {
        return QueryServiceHelper.query(ENTITY, "taxorg.id as taxorgid, accountorg.id as accountorgid, isdefault",
                new QFilter[]{new QFilter(field, "=", orgId)});
    }

    private static <T> TaxResult<T> ok(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        DynamicObjectCollection rows = query("taxorg.id", taxcOrgId);
        Long found = rows.stream().filter(r -> r.getBoolean("isdefault")).map(r -> r.getLong("accountorgid"))
                .findFirst().orElse(rows.isEmpty() ? null : rows.get(0).getLong("accountorgid"));
        return ok(found);
    }

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        return ok(query("taxorg.id", taxcOrgId).stream().map(r -> r.getLong("accountorgid")).distinct()
                .collect(Collectors.toList()));
    }

    public static TaxResult<List<Map<String, Object>>> getTaxOrgByAccountingOrgId(Long accountingOrgId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : query("accountorg.id", accountingOrgId)) {
            Map<String, Object> map = new HashMap<>();
            map.put("orgId", row.getLong("taxorgid"));
            map.put("isDefault", row.getBoolean("isdefault"));
            list.add(map);
        }
        return ok(list);
    }
}
