// Stand-in for the tax base module's operation log: writes a log record (bos_log_operation: bizappid, bizobjid, opname,
// opdescription, opdate, user) for an operation a person carried out.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;

public class OperatorDialogUtils {

    public static final String LOG_ENTITY = "bos_log_operation";

    // The app is found from the tax category (e.g. "zzs" -> tcvat); another category is taken as the app itself.
    public static void operateDialog(String category, String entityId, String operateName, String description) {
        String appId = category;
        for (TaxAppEnum app : TaxAppEnum.values()) {
            if (app.getCategoryCode().equals(category)) {
                appId = app.getAppid();
            }
        }
        operateDialogByAppid(appId, entityId, operateName, description);
    }

    public static void operateDialogByAppid(String appId, String entityId, String operateName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizappid", appId);
        log.set("bizobjid", entityId);
        log.set("opname", operateName);
        log.set("opdescription", description);
        log.set("opdate", new Date());
        log.set("user", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
