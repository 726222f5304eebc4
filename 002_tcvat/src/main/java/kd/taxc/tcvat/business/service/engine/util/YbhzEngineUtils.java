/*
 * Runs the summary general taxpayer engine groups on this class's own pool, one group at a time
 * with a 300-second cap on each wait. Once all groups are done, it runs the summary add-deduction
 * engine synchronously on the same model.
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
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;

public class YbhzEngineUtils {

    /**
     * This fixed pool of 50 threads is created when the class loads and is shared by every call,
     * so concurrent calls compete for its threads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("TcvatYbhzEngineThreadPool", 50);

    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futures = new ArrayList<>();
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr_ybhz");
        for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
            for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                Future<DynamicObject> future = threadPool.submit(task);
                futures.add(future);
            }
            // Futures from earlier groups stay in the list and return at once when checked again.
            for (Future future : futures) {
                future.get(300, TimeUnit.SECONDS);
            }
        }
        // This runs only after every group's futures have completed.
        YbhzAddDeductionEngine engine = new YbhzAddDeductionEngine();
        engine.execute(engineModel);
    }
}
