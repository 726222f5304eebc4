// Stand-in for the tax base module's engine task: one engine of a run, given the request context and the shared
// model, run as a Callable by the thread pool (call() sets the request context on the worker, then execute()).
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class EngineTask<M extends EngineModel, R> implements Callable<R> {

    private RequestContext ctx;
    private M engineModel;

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    public M getEngineModel() {
        return engineModel;
    }

    @Override
    public R call() throws Exception {
        if (ctx != null) {
            RequestContext.set(ctx);
        }
        return execute();
    }

    protected abstract R execute() throws Exception;

    /** Waits for the sub-tasks and joins their records (a task returns a record or a collection of records). */
    protected List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        List<DynamicObject> list = new ArrayList<>();
        if (futures == null) {
            return list;
        }
        for (Future<Object> future : futures) {
            Object result;
            try {
                result = future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
            if (result instanceof DynamicObject) {
                list.add((DynamicObject) result);
            } else if (result instanceof Collection) {
                for (Object o : (Collection<?>) result) {
                    list.add((DynamicObject) o);
                }
            }
        }
        return list;
    }
}
