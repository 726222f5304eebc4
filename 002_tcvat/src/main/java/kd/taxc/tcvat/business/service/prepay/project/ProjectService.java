/*
 * Completes each imported project row before the platform stores it, by editing the source data
 * map in place. An organisation given only by number is resolved to its id. A tax organisation is
 * then derived from that organisation when none was supplied, and a missing project status
 * defaults to going.
 */
package kd.taxc.tcvat.business.service.prepay.project;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

/**
 * 预缴项目导入
 */
public class ProjectService {

    private ProjectService() {
    }

    /**
     * 导入模板按编码给出组织：补上组织 id、组织对应的税务组织，未给项目状态时为进行中
     */
    @SuppressWarnings("unchecked")
    public static void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        Object orgValue = data.get("org");
        if (orgValue instanceof Map) {
            Map<String, Object> org = (Map<String, Object>) orgValue;
            // The bos_org lookup runs only when a number is given without an id. An unknown number
            // leaves id unset, so the tax organisation step below is skipped as well.
            if (org.get("id") == null && org.get("number") != null) {
                DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", org.get("number"))});
                if (orgObj != null) {
                    org.put("id", orgObj.getLong("id"));
                }
            }
            if (org.get("id") != null && data.get("taxorg") == null) {
                // The relation is looked up as of the current date. When several tax organisations
                // are returned, only the first is used.
                List<Long> taxOrgs = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(Long.valueOf(org.get("id").toString()), new Date());
                if (taxOrgs != null && !taxOrgs.isEmpty()) {
                    Map<String, Object> taxorg = new HashMap<>(2);
                    taxorg.put("id", taxOrgs.get(0));
                    data.put("taxorg", taxorg);
                }
            }
        }
        // This runs whatever the org value was. A projectstatus key that is present but null is
        // also replaced, because putIfAbsent treats null as absent.
        data.putIfAbsent("projectstatus", "going");
    }
}
