/*
 * Finds the province and city ids of an administrative division by walking up its parent chain. It
 * runs one query per level and stops after at most 10 levels.
 */
package kd.taxc.tcvat.business.service.apphome;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用首页：纳税主体注册地址所在的省、市
 */
public class AppHomeService {

    private static final String ADMIN_DIVISION = "bd_admindivision";
    private static final int MAX_DEPTH = 10;

    private AppHomeService() {
    }

    /**
     * 沿行政区划上级查找：级次 1 为省，级次 2 为市
     */
    public static Map<String, Object> getProvinceAndCityid(Long addressid) {
        Map<String, Object> result = new HashMap<>(2);
        Long currentId = addressid;
        // The walk stops on a null or 0 id, on a missing division, or once level 1 is found. For
        // example, from a level-3 id it records the level-2 parent as cityid and the level-1
        // grandparent as provinceid. A level that is never reached stays absent from the map.
        for (int i = 0; i < MAX_DEPTH && currentId != null && currentId != 0L; i++) {
            DynamicObject division = QueryServiceHelper.queryOne(ADMIN_DIVISION, "id,level,parent",
                    new QFilter[]{new QFilter("id", "=", currentId)});
            if (division == null) {
                break;
            }
            String level = division.getString("level");
            if ("2".equals(level)) {
                result.put("cityid", division.getLong("id"));
            } else if ("1".equals(level)) {
                result.put("provinceid", division.getLong("id"));
                break;
            }
            currentId = division.getLong("parent");
        }
        return result;
    }
}
