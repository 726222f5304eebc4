// Stand-in for the tax base module's thread pool service: runs tasks on a fixed pool with the caller's request context;
// submit() waits until all parts are done.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "taxc-task");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    // One future per part of the task.
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        List<Future<Object>> futures = new ArrayList<>();
        RequestContext context = RequestContext.get();
        for (T part : task.getValue()) {
            futures.add(pool.submit(() -> {
                RequestContext.set(context);
                return (Object) task.executor(part);
            }));
        }
        return futures;
    }

    public <T> void submit(Task<T> task) {
        for (Future<Object> future : submitReturnFuture(task)) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    public <V> Future<V> submitFutrue(Callable<V> task) {
        return pool.submit(task);
    }

    public Future<?> submitFutrue(Runnable task) {
        return pool.submit(task);
    }
}
