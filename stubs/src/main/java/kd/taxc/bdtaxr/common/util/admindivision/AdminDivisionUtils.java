// Stand-in for the tax base module's administrative division helper (bd_admindivision: parent, level).
package kd.taxc.bdtaxr.common.util.admindivision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminDivisionUtils {

    // Whether the division (or its ancestor at the given level) is the target division.
    public static boolean isSameTargetLevel(String level, String targetId, String divisionId) {
        String current = divisionId;
        while (current != null && !current.isEmpty() && !"0".equals(current)) {
            DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "id, level, parent",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(current))});
            if (division == null) {
                return false;
            }
            if (level.equals(division.getString("level"))) {
                return targetId.equals(division.getString("id"));
            }
            current = division.getString("parent");
        }
        return false;
    }
}
