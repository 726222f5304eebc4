/*
 * Prepares general-taxpayer VAT ledger data for one org and period in two phases. deleteData
 * clears the current period's income, difference, deduction, JzjtJxse, roll-out, tax-reduce,
 * add-deduction, cell-edit, wait and Perpre records through DraftEngineEnum.YBNSR, so a rerun
 * starts from an empty period. runEngine then executes every task registered for "zzsybnsr", group
 * by group and task by task on the calling thread, with one shared RequestContext and the same
 * model, and afterwards runs AddDeductionEngine on that model.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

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
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

/**
 * 台账计算引擎
 */
public class AccountingEngine implements IEngine<TcvatEngineModel> {
	private static Log logger = LogFactory.getLog(AccountingEngine.class);

	@Override
	public void deleteData(TcvatEngineModel engineModel) {
		// 删除相应的当前期间表数据
		DraftEngineEnum.YBNSR.deleteIncome(engineModel);
		DraftEngineEnum.YBNSR.deleteDiff(engineModel);
		DraftEngineEnum.YBNSR.deleteDeduction(engineModel);
		DraftEngineEnum.YBNSR.deleteJzjtJxse(engineModel);
		DraftEngineEnum.YBNSR.deleteRollOut(engineModel);
		DraftEngineEnum.YBNSR.deleteTaxReduce(engineModel);
		DraftEngineEnum.YBNSR.deleteAddDeduction(engineModel);
		DraftEngineEnum.YBNSR.deleteDraftCellEditRecord(engineModel);// 删除单元格编辑记录
		
		DraftEngineEnum.YBNSR.deleteWait(engineModel);
		DraftEngineEnum.YBNSR.deletePerpre(engineModel);
		
	}
	
	@Override
	public void runEngine(TcvatEngineModel engineModel) {

		// Obtained once and handed to every task, so all of them run under the current request's
		// context.
		RequestContext context = RequestContext.getOrCreate();
		try {
			List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel
					.getEngineList("zzsybnsr");
			for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks:engineTaskList) {
				for (EngineTask<TcvatEngineModel, DynamicObject> task:tasks) {
					task.setCtx(context);
					task.setEngineModel(engineModel);
					task.call();
				}
			}
			
		} catch (Exception e) {
			// Any task failure stops the remaining tasks and is rethrown as a business exception,
			// so AddDeductionEngine below runs only after every task has finished.
			throw new KDBizException(e,new ErrorCode("AccountingEngineError", "VAT ybnsr accounting engine error!"));
		}
		
		long start = System.currentTimeMillis();
		AddDeductionEngine engine = new AddDeductionEngine();
		engine.execute(engineModel);
		logger.info("exec AddDeductionEngine ，耗时：{}",System.currentTimeMillis() - start);
	}

}
