// Stand-in for the platform's kd.bos.threads.ThreadPools (runs tasks on a real thread pool).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    /** Unbounded pool whose idle threads end after a second, so the JVM can exit soon after the last task. */
    private static final ExecutorService POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /** Fire and forget: runs the task once on a pool thread. */
    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }
}
