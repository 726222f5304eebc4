// Stand-in for the tax base module's taxpayer change records: the enabled VAT change record (tctb_tax_change_record:
// maintableid, taxtype, enable, taxpayertype, deadline, levytype, taxstartdate, taxenddate) of the org's tax main
// card that covers the period; the latest one starting before the period end.
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgChangeRecordUtil {

    public static DynamicObject loadChangeRecord(String orgId, Date startDate, Date endDate) {
        return orgId == null ? null : loadChangeRecord(Long.valueOf(orgId), startDate, endDate);
    }

    public static DynamicObject loadChangeRecord(Long orgId, Date startDate, Date endDate) {
        DynamicObjectCollection mains = QueryServiceHelper.query("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (mains.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("maintableid", "=", mains.get(0).getLong("id"))
                .and(new QFilter("taxtype", "=", "zzs")).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("taxstartdate", "<=", endDate))
                .and(new QFilter("taxenddate", ">=", startDate).or(new QFilter("taxenddate", "is null", null)));
        DynamicObjectCollection records = QueryServiceHelper.query("tctb_tax_change_record", "id,taxstartdate",
                new QFilter[]{filter}, "taxstartdate desc");
        return records.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(records.get(0).get("id"), "tctb_tax_change_record");
    }
}
