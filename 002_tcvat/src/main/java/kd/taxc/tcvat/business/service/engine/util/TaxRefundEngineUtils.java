/*
 * Runs the tax refund engine groups on the shared thread pool, giving each task the request
 * context and model. It waits for each group before submitting the next, with no follow-up engine,
 * progress feedback or timing log.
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class TaxRefundEngineUtils {

    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futures = new ArrayList<>();
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("tcvat_taxrefund");
        for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
            for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            // The list spans all groups, so earlier finished futures return at once. Each wait is
            // capped at 300 seconds, and a timeout or failure aborts the rest.
            for (Future future : futures) {
                future.get(300, TimeUnit.SECONDS);
            }
        }
    }
}
