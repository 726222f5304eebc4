// Stand-in for the tax base module's app parameter reader: parameters of an app per organisation, kept in the store
// (bos_sysparameter: appid, org, paramkey, paramvalue).
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    public static final String ENTITY = "bos_sysparameter";

    public static Object getAppParameter(String appId, String key, Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "paramvalue", new QFilter[]{new QFilter("appid", "=", appId),
                new QFilter("paramkey", "=", key), new QFilter("org", "=", orgId)});
        return row == null ? null : row.get("paramvalue");
    }

    public static Object getAppParameter(String appId, String key, String orgId) {
        return getAppParameter(appId, key, Long.valueOf(orgId));
    }

    public static Map<Long, Object> getAppParameterBatch(String appId, String key, List<Long> orgIds) {
        Map<Long, Object> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org, paramvalue", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("paramkey", "=", key), new QFilter("org", "in", orgIds)})) {
            map.put(row.getLong("org"), row.get("paramvalue"));
        }
        return map;
    }

    // Whether the switch parameter (e.g. zero declaration) is on for the organisation.
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        Object value = getAppParameter(appId, key, orgId);
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }
}
