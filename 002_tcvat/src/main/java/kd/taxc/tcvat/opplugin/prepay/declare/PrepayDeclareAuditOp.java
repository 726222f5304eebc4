/*
 * After a successful audit, the status of the audited prepay declaration records is synced to "C"
 * through PrepayDeclareService.
 */
package kd.taxc.tcvat.opplugin.prepay.declare;

import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcvat.business.service.prepay.declare.PrepayDeclareService;

public class PrepayDeclareAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        OperationResult operationResult = getOperationResult();
        String operationKey = e.getOperationKey();
        // The sync runs only for the "audit" key and only when the operation succeeded, so a
        // failed audit leaves the status unchanged.
        if ("audit".equals(operationKey) && operationResult.isSuccess()) {
            Object[] objects = Stream.of(dataEntities).map(DataEntityBase::getPkValue).toArray();
            PrepayDeclareService.syncBillstatus(objects, "C");
        }
    }
}
