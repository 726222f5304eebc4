/*
 * Writes a declaration serial number back onto the prepayment application with the given id. It
 * loads that application, sets declarenumber, saves only when a record was found, and logs how
 * many were updated.
 */
package kd.taxc.tcvat.business.service.prepay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预缴台账
 */
public class PrepayAccountListService {

    private static final Log LOGGER = LogFactory.getLog(PrepayAccountListService.class);

    private PrepayAccountListService() {
    }

    /**
     * 预缴申请单回写生成的申报流水号
     */
    public static void setPrepareNumber(String applyid, String declareserialno) {
        // A blank or non-numeric applyid throws NumberFormatException from Long.valueOf before any
        // query runs.
        DynamicObject[] applications = BusinessDataServiceHelper.load("tcvat_prepay_application", "id,declarenumber",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(applyid))});
        for (DynamicObject application : applications) {
            application.set("declarenumber", declareserialno);
        }
        // No save happens when nothing matched, for example for an id that no longer exists; the
        // log line then reports 0.
        if (applications.length > 0) {
            SaveServiceHelper.update(applications);
        }
        LOGGER.info(String.format("prepay application %s -> declare %s, updated:%s", applyid, declareserialno, applications.length));
    }
}
