/*
 * Runs the general taxpayer engine groups on the shared thread pool one group at a time, waiting
 * for each group's futures before submitting the next. It then runs the add-deduction engine
 * synchronously on the same model. While waiting, it reports progress in the 10 to 90 range
 * through the model's draft calc task when one is set. At the end it logs per-task wait times.
 */
package kd.taxc.tcvat.business.service.engine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;

public class EngineUtils {

    private static Log logger = LogFactory.getLog(EngineUtils.class);

    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr");
        execute(context, engineModel, engineTaskList);
        // This runs only after every group has finished, so it sees the model as the tasks left
        // it.
        AddDeductionEngine engine = new AddDeductionEngine();
        engine.execute(engineModel);
    }

    public static void execute(RequestContext context, TcvatEngineModel engineModel, List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futures = new ArrayList<>();
        List<String> engineName = new ArrayList<>();
        // 此处进度规则为当task在整个执行过程中（模块化task）的百分比线性映射到（10~90），剩余10%脚本任务完成，可根据引擎实际执行情况调整映射范围
        int everySegmentProcess = 80 / engineTaskList.size();
        // With 2 groups each segment is 80 / 2 = 40. An empty list would throw ArithmeticException
        // at that division.
        int currentTotalProcess = 10;
        int currentTaskProcess = 0;
        List<String> logs = new ArrayList<>(16);
        for (int i = 0; i < engineTaskList.size(); i++) {
            int taskCount = engineTaskList.get(i).length;
            for (EngineTask<TcvatEngineModel, DynamicObject> task : engineTaskList.get(i)) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
                engineName.add(task.getClass().getName());
            }
            // futures is never cleared, so from the second group on, j also covers earlier
            // futures, which are already done and return at once.
            for (int j = 0; j < futures.size(); ++j) {
                long start = System.currentTimeMillis();
                // Each wait is capped at 300 seconds, and a timeout or task failure stops the
                // remaining groups. The logged time is this wait, not the task's full run.
                futures.get(j).get(300, TimeUnit.SECONDS);
                // Trace for a first group of 2 tasks: 1 * 40 / 2 = 20, then 2 * 40 / 2 = 40,
                // reported as 30 and 50.
                if (null != engineModel.getDraftEngineCalcTask()) {
                    // 通过任务完成的进度百分比映射每个模块进度，比如：模块1有3个task，模块2有1个task，模块1第一个task完成后，此时模块1完成度=（0+1）* 5 / 3
                    currentTaskProcess =  ((j + 1) * everySegmentProcess / taskCount);
                    ((TcvatDraftEngineCalcTask)engineModel.getDraftEngineCalcTask()).customFeedbackProgress(currentTaskProcess + currentTotalProcess, null, null);
                }
                logs.add(engineName.get(j) + "engine uesed time is:" + (System.currentTimeMillis() - start));
            }
            // After that trace the next group starts from a base of 40.
            currentTotalProcess = currentTaskProcess;
        }
        logger.info(logs.toString());
    }
}
