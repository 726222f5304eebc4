// Stand-in for the tax base module's (bdtaxr) deferred payment service: follows the declaration and payment of declarations (tcvat_nsrxx) on the deferred payment applications that name them.
package kd.bos.service.app;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BdtaxrDeferPayApplyService {

    private static final String ENTITY = "bdtaxr_deferpay_apply";

    public void manualDeclare(List<?> declareIds) {
        mark(declareIds, "declarestatus", "declared");
    }

    public void cancelDeclare(List<?> declareIds) {
        mark(declareIds, "declarestatus", "undeclared");
    }

    public void manualPay(List<?> declareIds) {
        mark(declareIds, "paystatus", "paid");
    }

    public void cancelPay(List<?> declareIds) {
        mark(declareIds, "paystatus", "unpaid");
    }

    private static void mark(List<?> declareIds, String field, String status) {
        DynamicObject[] applies = BusinessDataServiceHelper.load(ENTITY, "id,sbbid," + field,
                new QFilter[]{new QFilter("sbbid", "in", declareIds)});
        for (DynamicObject apply : applies) {
            apply.set(field, status);
        }
        SaveServiceHelper.save(applies);
    }
}
