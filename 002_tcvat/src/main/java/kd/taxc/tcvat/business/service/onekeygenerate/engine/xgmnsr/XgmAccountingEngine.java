/*
 * Implements the IEngine pair for the engine list registered under zzsxgmnsr. deleteData clears
 * earlier results through five DraftEngineEnum.XGMNSR delete calls in a fixed order. runEngine
 * loads that list and calls each task one after another, all sharing one request context and the
 * given engine model.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

/**
 * 小规模纳税人会计数据引擎
 */
public class XgmAccountingEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel engineModel) {
        DraftEngineEnum.XGMNSR.deleteIncome(engineModel);
        DraftEngineEnum.XGMNSR.deleteDiff(engineModel);
        DraftEngineEnum.XGMNSR.deleteTaxReduce(engineModel);
        DraftEngineEnum.XGMNSR.deleteCurrentPay(engineModel);
        DraftEngineEnum.XGMNSR.deleteDraftCellEditRecord(engineModel);
    }

    @Override
    public void runEngine(TcvatEngineModel engineModel) {

        // Taken once before the loops and handed to every task, so all tasks see the caller's
        // request context.
        RequestContext context = RequestContext.getOrCreate();
        try {
            List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsxgmnsr");
            //按列表顺序依次运行
            for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
                for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                    task.setCtx(context);
                    task.setEngineModel(engineModel);
                    // Runs on this thread, so the first exception leaves both loops and skips the
                    // later tasks in this array and all later arrays.
                    task.call();
                }
            }
        } catch (Exception e) {
            // Any failure, checked or unchecked, is rethrown as a KDBizException with the
            // AccountingEngineError code, and the original exception is attached as the cause.
            throw new KDBizException(e, new ErrorCode("AccountingEngineError", "VAT ybnsr accounting engine error!"),
                    new Object[0]);
        }

    }
}
