// Stand-in for the tax base module's base data history: snapshots (tctb_history_record: orgid, type, startdate,
// enddate, content JSON) of base data used for a period; the latest snapshot overlapping the period is returned.
package kd.taxc.bdtaxr.common.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataHistoryService {

    public static final String ENTITY = "tctb_history_record";

    public static DynamicObject createDynamicObject(long orgId, Date startDate, Date endDate, String type, String content) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        history.set("orgid", orgId);
        history.set("startdate", startDate);
        history.set("enddate", endDate);
        history.set("type", type);
        history.set("content", content);
        history.set("createtime", new Date());
        return history;
    }

    public static String queryBaseDataHistory(long orgId, String type, Date startDate, Date endDate) {
        QFilter filter = new QFilter("orgid", "=", orgId).and(new QFilter("type", "=", type))
                .and(new QFilter("startdate", "<=", endDate)).and(new QFilter("enddate", ">=", startDate));
        DynamicObjectCollection found = QueryServiceHelper.query(ENTITY, "content,startdate", new QFilter[]{filter},
                "startdate desc");
        return found.isEmpty() || found.get(0).getString("content") == null ? "" : found.get(0).getString("content");
    }
}
