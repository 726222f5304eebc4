/*
 * After a successful unaudit, the prepay declaration bills are set back to billstatus "A".
 */
package kd.taxc.tcvat.opplugin.prepay.declare;

import java.util.Arrays;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrepayDeclareUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        OperationResult operationResult = getOperationResult();
        String operationKey = e.getOperationKey();
        if ("unaudit".equals(operationKey) && operationResult.isSuccess()) {
            Object[] objects = Stream.of(dataEntities).map(DataEntityBase::getPkValue).toArray();
            // An empty key array skips the load and save completely.
            if(objects.length>0){
                // The bills are loaded again by primary key from "tcvat_prepay_declare_bill"
                // before "billstatus" is changed and the bills are saved. This means the values
                // written come from what is stored, not from the operation's in-memory entities.
                DynamicObject[] objs = BusinessDataServiceHelper.load(objects,EntityMetadataCache.getDataEntityType("tcvat_prepay_declare_bill"));
                Arrays.stream(objs).forEach(o-> o.set("billstatus","A"));
                SaveServiceHelper.save(objs);
            }
        }
    }
}
