// Stand-in for the tax base module's engine filters: the org condition of a source entity (through the org relation
// map the engine keeps: entity -> org ids) and the data mapping condition of a data source (tctb_data_mapping:
// taxtype, datasource, org, startdate, enddate, filterfield, filtervalue).
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EngineCalcFilterService {

    public static QFilter getOrgQfilterByRelation(Map<String, List<Long>> orgRelationMap, Long orgId, String entityName,
                                                  String entityKey, String orgField) {
        if (orgRelationMap != null) {
            List<Long> related = orgRelationMap.get(entityKey);
            if (related == null) {
                related = orgRelationMap.get(entityName);
            }
            if (related != null && !related.isEmpty()) {
                return new QFilter(orgField, "in", related);
            }
        }
        return new QFilter(orgField, "=", orgId);
    }

    public static QFilter getMappingQfilter(Long taxTypeId, Long dataSourceId, List<Long> orgIds, Date startDate, Date endDate) {
        QFilter filter = new QFilter("taxtype", "=", taxTypeId).and(new QFilter("datasource", "=", dataSourceId))
                .and(new QFilter("org", "in", orgIds))
                .and(new QFilter("startdate", "<=", endDate))
                .and(new QFilter("enddate", ">=", startDate).or(new QFilter("enddate", "is null", null)));
        QFilter result = null;
        for (DynamicObject mapping : QueryServiceHelper.query("tctb_data_mapping", "filterfield,filtervalue", new QFilter[]{filter})) {
            List<String> values = new ArrayList<>();
            for (String value : mapping.getString("filtervalue").split(",")) {
                values.add(value.trim());
            }
            QFilter one = new QFilter(mapping.getString("filterfield"), "in", values);
            result = result == null ? one : result.and(one);
        }
        return result;
    }
}
