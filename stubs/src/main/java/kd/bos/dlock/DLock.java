// Stand-in for the platform's DLock: a named lock; while one holder has a key, another tryLock on it is refused.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    /**
     * Locks live only in this static map, so they exclude threads of this JVM alone, not other
     * processes as the platform's distributed lock does.
     */
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;
    private final String description;
    private final boolean reentrant;
    private Thread owner;
    private int holds;

    private DLock(String key, String description, boolean reentrant) {
        this.key = key;
        this.description = description;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, "", false);
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key, description, true);
    }

    /** Fast mode of the platform's lock; the in-memory lock is always fast. */
    public DLock fastMode() {
        return this;
    }

    public synchronized boolean tryLock() {
        if (holds > 0 && reentrant && owner == Thread.currentThread()) {
            holds++;
            return true;
        }
        if (HELD.putIfAbsent(key, this) != null) {
            return false;
        }
        owner = Thread.currentThread();
        holds = 1;
        return true;
    }

    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void lock() {
        tryLock(Long.MAX_VALUE / 2);
    }

    public synchronized void unlock() {
        if (holds > 0 && --holds == 0) {
            HELD.remove(key, this);
            owner = null;
        }
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void close() {
        unlock();
    }
}
