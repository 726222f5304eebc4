/*
 * Follows the same delete-then-run pattern for the engine list registered under zzsybnsr_ybhz.
 * deleteData clears earlier results through eight DraftEngineEnum.YBHZ delete calls in a fixed
 * order. runEngine calls every registered task in list order on the current thread, sharing one
 * request context and the engine model. Once the whole list finishes without error, it runs
 * YbhzAddDeductionEngine on the same model as a last step.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

/**
 * 一般纳税人汇总会计数据引擎
 */
public class YbhzAccountingEngine implements IEngine<TcvatEngineModel> {

    private static Log logger = LogFactory.getLog(YbhzAccountingEngine.class);

    @Override
    public void deleteData(TcvatEngineModel engineModel) {

        DraftEngineEnum.YBHZ.deleteIncome(engineModel);
        DraftEngineEnum.YBHZ.deleteDiff(engineModel);
        DraftEngineEnum.YBHZ.deleteRollOut(engineModel);
        DraftEngineEnum.YBHZ.deleteDeduction(engineModel);
        DraftEngineEnum.YBHZ.deleteTaxReduce(engineModel);
        DraftEngineEnum.YBHZ.deleteAddDeduction(engineModel);
        DraftEngineEnum.YBHZ.deleteDraftCellEditRecord(engineModel);
        DraftEngineEnum.YBHZ.deleteWait(engineModel);

    }

    @Override
    public void runEngine(TcvatEngineModel engineModel) {

        // Captured once and set on every task so all of them share the caller's request context.
        RequestContext context = RequestContext.getOrCreate();
        try {
            List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr_ybhz");
            //按列表顺序依次运行
            for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
                for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                    task.setCtx(context);
                    task.setEngineModel(engineModel);
                    // A failing task skips every later task and also the add-deduction step after
                    // the try block.
                    task.call();
                }
            }
        } catch (Exception e) {
            // The stack trace is written to the log before the exception is wrapped, so it is kept
            // even if the caller discards the KDBizException.
            logger.error("VAT ybnsr accounting engine error!", e);
            throw new KDBizException(e, new ErrorCode("AccountingEngineError", "VAT ybnsr accounting engine error!"),
                    new Object[0]);
        }

        //加计抵减
        YbhzAddDeductionEngine engine = new YbhzAddDeductionEngine();
        // Sits outside the try block, so it runs only after every listed task has finished, and
        // its own exceptions propagate without the AccountingEngineError wrapping.
        engine.execute(engineModel);
    }
}
