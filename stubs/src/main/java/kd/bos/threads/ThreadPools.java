// Stand-in for the platform's ThreadPools: creates named pools backed by a real executor.
package kd.bos.threads;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }
}
