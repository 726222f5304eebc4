// Stand-in for the platform's ThreadPool: a named fixed pool of daemon threads that really runs the tasks.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
